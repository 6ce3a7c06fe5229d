/*
 * Checks what App.onCreate leaves behind on a fresh install and on a device that was already
 * signed in: the stored preferences, the services and alarm it starts, the broadcast receivers it
 * registers, and the objects its dependency graph provides. The tests never call onCreate
 * themselves; they read what Robolectric's shadows recorded while the application was created for
 * the test.
 */
package com.nortanix.nortanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.nortanix.nortanix.activities.PhoneLoginActivity;
import com.nortanix.nortanix.kioskMode.KioskService;
import com.nortanix.nortanix.receivers.WakeupReceiver;
import com.nortanix.nortanix.services.AppLifeCycleService;
import com.nortanix.nortanix.services.LocationService;
import com.nortanix.nortanix.services.TickerService;
import com.nortanix.nortanix.services.sensors.SensorPollService;
import com.nortanix.nortanix.services.sensors.ble.SensorBleService;
import com.nortanix.nortanix.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** J1: the host creates App from the manifest and App.onCreate runs to its end. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** A device where a user signed in before and whose gateway id is stored: both are there before App starts. */
    public static class SignedInDeviceApp extends TestApp {
        @Override
        public void onCreate() {
            // Committed before super.onCreate, so App finds a token and a gateway id as if an
            // earlier run had left them.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString("FIREBASE_TOKEN", "token").putString("gatewayIdPref", "a45e0b000001").commit();
            super.onCreate();
        }
    }

    @Test
    public void newInstallStartsEverything() {
        Application app = RuntimeEnvironment.getApplication();

        // The gateway id is this device's wlan MAC without colons, or the fallback when it has none.
        assertEquals(App.getWlanMacAddress().replace(":", ""), Preferences.gatewayIdPref.get());
        // The stored threshold must equal the service's static default, and the fallback must be
        // -75.
        assertEquals(SensorBleService.rssiThreshold, (int) Preferences.rssiThresholdPref.get());
        assertEquals(-75, (int) Preferences.fallbackRssiPref.get());

        // No sign-in yet: every long-running service but the life-cycle one (the wifi setting is on).
        assertEquals(classes(KioskService.class, SensorBleService.class, LocationService.class,
                TickerService.class, SensorPollService.class), startedServices(app));

        // Only one scheduled alarm is examined: it must be a wakeup on elapsed time repeating
        // every 15 seconds that targets WakeupReceiver.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(15000, alarm.getIntervalMs());
        assertEquals(WakeupReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        List<String> actions = new ArrayList<>();
        // Actions from every registered receiver are pooled, so the test checks only that each
        // action is registered somewhere, not by which receiver.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            for (int i = 0; i < wrapper.getIntentFilter().countActions(); i++) {
                actions.add(wrapper.getIntentFilter().getAction(i));
            }
        }
        for (String action : new String[]{Intent.ACTION_SCREEN_OFF, Intent.ACTION_SHUTDOWN, Intent.ACTION_TIMEZONE_CHANGED,
                BluetoothDevice.ACTION_PAIRING_REQUEST, BluetoothDevice.ACTION_BOND_STATE_CHANGED,
                BluetoothAdapter.ACTION_STATE_CHANGED}) {
            assertTrue(action, actions.contains(action));
        }

        // The activity is never started; it only serves as an injection target, proving the app
        // component can supply fbManager.
        PhoneLoginActivity activity = new PhoneLoginActivity();
        App.getStaticAppComponent().inject(activity);
        assertNotNull(ReflectionHelpers.getField(activity, "fbManager"));
        assertNotNull(App.getSensorBatcher());
        assertNotNull(App.backendAdapter);
    }

    @Test
    @Config(application = SignedInDeviceApp.class)
    public void signedInDeviceKeepsItsIdAndStartsTheLifeCycleService() {
        // The stored id survives start-up instead of being replaced by this device's MAC.
        assertEquals("a45e0b000001", Preferences.gatewayIdPref.get());
        // Checked with contains, since only the life-cycle service's presence matters here.
        assertTrue(startedServices(RuntimeEnvironment.getApplication()).contains(AppLifeCycleService.class.getName()));
    }

    private static List<String> startedServices(Application app) {
        List<String> names = new ArrayList<>();
        // Drains the recorded starts in order; a second call on the same app returns an empty
        // list.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    private static List<String> classes(Class<?>... types) {
        List<String> names = new ArrayList<>();
        for (Class<?> type : types) {
            names.add(type.getName());
        }
        return names;
    }
}
