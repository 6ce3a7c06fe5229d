/*
 * Fires the repeating wake-up alarm and drives AppLifeCycleService through Robolectric. After each
 * step it reads, in order, which services were asked to start from the application shadow's
 * started-service queue. A value in Preferences.lifeCycleTokenPref decides whether the alarm
 * starts anything at all.
 */
package com.nortanix.nortanix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.services.sensors.ble.SensorBleService;
import com.nortanix.nortanix.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

/** J22: the wake-up alarm, the ServiceStarter broadcast and AppLifeCycleService. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {

    private final App app = (App) RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms =
            shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /**
     * Runs pending main-looper work first, then drains the queue, so each call returns only the
     * starts made since the previous call.
     */
    private List<String> startedServices() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    private ShadowAlarmManager.ScheduledAlarm wakeUpAlarm() {
        // The first scheduled alarm is taken as the wake-up alarm and must repeat every 15 000 ms.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(15000, alarm.getIntervalMs());
        return alarm;
    }

    @Test
    public void wakeUpAlarmAndServiceStarterBringTheLongRunningServicesBack() {
        Preferences.lifeCycleTokenPref.set("token-of-the-signed-in-user");
        // Called only to discard any service starts made while the app launched.
        startedServices();

        alarms.fireAlarm(wakeUpAlarm());
        List<String> started = startedServices();
        // With a token set, the alarm starts AppLifeCycleService and nothing else.
        assertEquals(List.of(AppLifeCycleService.class.getName()), started);

        ServiceController<AppLifeCycleService> lifeCycle = Robolectric.buildService(AppLifeCycleService.class,
                new Intent(app, AppLifeCycleService.class)).create().startCommand(0, 1);
        // Starting AppLifeCycleService in turn starts the ticker, location and BLE services, in
        // that order.
        started = startedServices();
        assertEquals(List.of(TickerService.class.getName(), LocationService.class.getName(),
                SensorBleService.class.getName()), started);

        // Once gone, it asks ServiceStarter (its action broadcast) to start it again.
        lifeCycle.destroy();
        // Destroying it queues one new start of itself; the ServiceStarter action broadcast then
        // does the same.
        assertEquals(List.of(AppLifeCycleService.class.getName()), startedServices());
        app.sendBroadcast(new Intent("com.nortanix.nortanix.services.ServiceStarter"));
        assertEquals(List.of(AppLifeCycleService.class.getName()), startedServices());
    }

    @Test
    public void withoutASignedInUserTheWakeUpStartsNothing() {
        startedServices();
        alarms.fireAlarm(wakeUpAlarm());
        // The queue was drained before the alarm fired, so null here means the alarm started
        // nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
