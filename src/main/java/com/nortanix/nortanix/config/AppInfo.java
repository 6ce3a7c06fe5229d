/*
 * Groups app-wide constants: alert event kinds, care types and pop-up types as enums, plus a
 * helper that reads the installed app's version name. getVersionName goes through the
 * PackageManager of the context returned by App.getInstance(), so the App instance must exist
 * before it is called.
 */
package com.nortanix.nortanix.config;

import android.content.Context;
import android.content.pm.PackageManager;

import com.nortanix.nortanix.App;

public class AppInfo {
    public enum AlertEvent {
        EMERGENCY("Emergency"),
        FALL_TRIGGER("Fall"),
        ABNORMAL_LOW_HR("LowHr"),
        ABNORMAL_HR_JUMP("HrJump"),
        FALL_SUSPICIOUS_EVENT("MultiFallTrigger"),
        LOCATION,
        GATEWAY_DATA,
        DATA,
        EVENT_REPORT,
        HEALTH_CHECK,
        DAILY_MESSAGE_COUNT,
        VERY_HIGH_HR("VeryHighHr"),
        STRESS_HR("HrStress");

        /**
         * Set only by the one-argument constructor; LOCATION, GATEWAY_DATA, DATA, EVENT_REPORT,
         * HEALTH_CHECK and DAILY_MESSAGE_COUNT keep it null.
         */
        public String label;

        AlertEvent() {
        }

        AlertEvent(String label) {
            this.label = label;
        }
    }

    public enum CareType {
        CR_BOX,
        CR_FAMILY
    }

    public static class PopUpTypes {
        public enum PopUpType {
            FLU_POP_UP,
            ENERGY_POP_UP,
            FALL_ALERT_POP_UP
        }
    }

    public static String getVersionName() {
        Context context = App.getInstance();
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Reached when the package manager cannot resolve the app's own package name.
            return null;
        }
    }


}
