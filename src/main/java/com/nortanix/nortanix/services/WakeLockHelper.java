/*
 * Holds at most one proximity screen-off wake lock. acquire creates and acquires it on the first
 * call; later calls return true without creating another. release frees the lock and clears it, so
 * the next acquire creates a new one.
 */
package com.nortanix.nortanix.services;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockHelper {

    private static final String TAG = WakeLockHelper.class.getName();

    final Context context;
    private PowerManager.WakeLock wakeLock;

    public WakeLockHelper(Context context) {
        this.context = context;
    }

    public boolean acquire() {
        if (wakeLock != null) {
            return true;
        }
        PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // With this lock type, the screen turns off while the proximity sensor is covered.
        wakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
        // Acquired without a timeout, so the lock stays held until release is called.
        wakeLock.acquire();
        return true;
    }

    public void release() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

}
