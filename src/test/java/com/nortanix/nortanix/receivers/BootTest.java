package com.nortanix.nortanix.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.activities.MainActivity;
import com.nortanix.nortanix.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J23: a shutdown seen while the app runs marks the next start as a boot start; the process that
 * BOOT_COMPLETED starts (App.onCreate, run before any receiver) then opens MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

    private final App app = (App) RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    /** Shutdown broadcast while running, then the boot: a new App start and BOOT_COMPLETED. */
    private Intent shutDownAndBoot() {
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Preferences.launchAtBootPref.get());
        wifi.setWifiEnabled(false);
        while (shadowOf(app).getNextStartedActivity() != null) {
            // activities of the process before the shutdown
        }
        app.onCreate();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Preferences.launchAtBootPref.get());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void bootAfterShutdownOpensMainActivityForSignedInUser() {
        app.setLoggedIn(true);
        Preferences.wifiOnBootPref.set(true);

        Intent opened = shutDownAndBoot();

        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(wifi.isWifiEnabled());

        // One-shot: a later process start without a shutdown before it opens nothing.
        app.onCreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void bootOpensNothingForSignedOutUserAndLeavesWifiOffUnlessAsked() {
        Intent opened = shutDownAndBoot();

        assertNull(opened);
        assertFalse(wifi.isWifiEnabled());
    }
}
