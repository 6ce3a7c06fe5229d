/*
 * Wraps the app's default SharedPreferences in one shared instance that reads and writes the kiosk
 * flag, the screen-lock flag and an emergency timestamp. The two boolean flags are saved with
 * apply, which writes to disk in the background. The emergency value is saved and cleared with
 * commit, which finishes writing before it returns. When a key is absent, kiosk mode reads as off,
 * screen lock as allowed and the emergency as -1.
 */
package com.nortanix.nortanix.kioskMode;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class KioskPrefs {
    private static KioskPrefs instance;
    private SharedPreferences prefs;

    private KioskPrefs(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Only the first caller's context is used; once the instance exists, later contexts are
     * ignored.
     */
    public static synchronized KioskPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new KioskPrefs(context);
        }

        return instance;
    }

    public boolean isKioskMode() {
        return prefs.getBoolean("pref_kiosk_mode", false);
    }

    public void setKioskMode(boolean mode) {
        prefs.edit().putBoolean("pref_kiosk_mode", mode).apply();
    }

    public void setEmergency(long timestamp) {
        prefs.edit().putLong("pref_emergency", timestamp).commit();
    }

    public void clearEmergency() {
        prefs.edit().remove("pref_emergency").commit();
    }

    public long getEmergency() {
        return prefs.getLong("pref_emergency", -1L);
    }

    public boolean hasEmergency() {
        // Because -1 doubles as "none", a stored timestamp of -1 also reads as no emergency.
        return getEmergency() != -1;
    }

    public void setAllowScreenLock(boolean mode) {
        prefs.edit().putBoolean("pref_allow_screenlock", mode).apply();
    }

    public boolean isAllowScreenLock() {
        return prefs.getBoolean("pref_allow_screenlock", true);
    }
}
