/*
 * When the screen turns off, briefly acquires and releases the application's wake lock, but only
 * while kiosk mode is on and screen locking is not allowed.
 */
package com.nortanix.nortanix.kioskMode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.nortanix.nortanix.App;

public class ScreenOffReceiver extends BroadcastReceiver {
    KioskPrefs kioskPrefs;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) return;

        App app = (App) context.getApplicationContext();
        kioskPrefs = KioskPrefs.getInstance(app);

        if (!kioskPrefs.isKioskMode())  // App removed from kiosk mode
            return;

        if (kioskPrefs.isAllowScreenLock()) {
            return;
        } else {
            pulseWakeLock(app);
        }
    }

    /**
     * If the lock is already held it is released first, so the acquire and release that follow
     * form a single short pulse.
     */
    private void pulseWakeLock(App app) {
        PowerManager.WakeLock lock = app.getWakeLock();

        if (lock.isHeld()) {
            lock.release();
        }

        lock.acquire();
        lock.release();
    }
}
