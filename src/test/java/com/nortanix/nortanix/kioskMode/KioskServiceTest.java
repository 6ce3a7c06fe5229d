/*
 * Checks that a background kiosk service keeps relaunching the emergency screen while kiosk mode
 * is on and stops itself when destroyed, and that a screen-off broadcast takes the app's wake lock
 * only when kiosk mode is on and screen lock is disallowed. Both tests share the application and
 * its KioskPrefs instance. The launch test waits in real time, without idling the main looper, so
 * it only sees launches made off the main looper.
 */
package com.nortanix.nortanix.kioskMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.activities.basic.EmergencyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class KioskServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final KioskPrefs kiosk = KioskPrefs.getInstance(app);

    /**
     * Polls the shadow application every 50 ms until an activity start is recorded or ms has
     * passed, returning null on timeout; 3000 ms allows at most 60 polls. getNextStartedActivity
     * removes the intent it returns, so each call consumes the launch it reports.
     */
    private Intent awaitStarted(long ms) throws InterruptedException {
        Intent started = null;
        for (long waited = 0; started == null && waited < ms; waited += 50) {
            Thread.sleep(50);
            started = shadowOf(app).getNextStartedActivity();
        }
        return started;
    }

    @Test
    public void relaunchesTheEmergencyScreenOnlyWhileKioskModeIsOn() throws Exception {
        // App.onCreate started the service; it runs as the system runs it.
        assertEquals(KioskService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        kiosk.setKioskMode(true);
        // Kiosk mode is switched on before the start command, so the service's first check already
        // finds it on.
        ServiceController<KioskService> service = Robolectric.buildService(KioskService.class).create().startCommand(0, 1);

        Intent launch = awaitStarted(3000);
        assertEquals(EmergencyActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);

        // Out of kiosk mode a whole check period (2 s) passes without a launch.
        kiosk.setKioskMode(false);
        // Drains a launch that may have been queued just before kiosk mode went off, so the null
        // on the next line only covers the time afterwards; 2500 ms is longer than the 2 s check
        // period.
        awaitStarted(100);
        assertNull(awaitStarted(2500));

        service.destroy();
        // Waits up to 60 × 50 ms = 3 s for the destroyed service to report that it stopped itself.
        for (int i = 0; i < 60 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void screenOffPulsesTheWakeLockOnlyInKioskModeWithScreenLockDisallowed() {
        PowerManager.WakeLock lock = ((App) app).getWakeLock();
        ShadowPowerManager.ShadowWakeLock shadowLock = shadowOf(lock);

        // Kiosk mode has not been set in this test yet, so no acquire is expected.
        screenOff();
        assertEquals(0, shadowLock.getTimesHeld());
        kiosk.setKioskMode(true);
        kiosk.setAllowScreenLock(true);
        screenOff();
        assertEquals(0, shadowLock.getTimesHeld());

        kiosk.setAllowScreenLock(false);
        screenOff();
        // Acquired exactly once and no longer held afterwards, which is the pulse the test name
        // refers to.
        assertEquals(1, shadowLock.getTimesHeld());
        assertFalse(lock.isHeld());
    }

    private void screenOff() {
        // Idling runs the receivers on the main looper before the caller checks the lock.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
