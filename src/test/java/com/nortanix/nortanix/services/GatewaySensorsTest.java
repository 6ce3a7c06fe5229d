/*
 * Starts SensorPollService and LocationService through Robolectric's service controllers, and
 * turns on the wifi check by reporting Bluetooth on. The tests feed simulated sensor events,
 * location fixes and Elapsed ticks on the app's event bus. They read the effects straight out of
 * SensorBatcher's private static sampleQueues by reflection, from the band data the backend
 * received, or from Preferences and the shadow system managers. Time advances by idling the main
 * looper for set durations. Most tests that flush or tick stop SensorPollService first, so only
 * the test's own healthCheckTask runs and Elapsed posts move things on.
 */
package com.nortanix.nortanix.services;

import static com.nortanix.nortanix.services.sensors.ble.BandPipelineTest.await;
import static com.nortanix.nortanix.services.sensors.ble.BandPipelineTest.bandData;
import static com.nortanix.nortanix.services.sensors.ble.BandPipelineTest.bluetoothOn;
import static com.nortanix.nortanix.services.sensors.ble.BandPipelineTest.signedInBackend;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import com.nortanix.backendstub.BackendStubServer;
import com.nortanix.nortanix.App;
import com.nortanix.nortanix.model.Elapsed;
import com.nortanix.nortanix.model.Reading;
import com.nortanix.nortanix.sensorcache.SensorBatcher;
import com.nortanix.nortanix.services.sensors.SensorPollService;
import com.nortanix.nortanix.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** J18 phone sensors, J19 device location and J29 wifi watchdog, started as Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class GatewaySensorsTest {
    /**
     * Shared by all the tests; the shadow below enables providers, pushes fixes and lists the
     * registered location listeners.
     */
    final App app = App.getInstance();
    final ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

    /** A phone-sensor queue of the batcher; nothing sends these, so they are read in place. */
    static List<Object> queue(String name) throws Exception {
        // sampleQueues is static, hence get(null) below; the named queue is found as a field of
        // that holder's type.
        Field queues = SensorBatcher.class.getDeclaredField("sampleQueues");
        queues.setAccessible(true);
        Field field = queues.getType().getDeclaredField(name);
        field.setAccessible(true);
        // The queue is copied into a new list, so samples added later do not change a list a test
        // has already read.
        return new ArrayList<>((Collection<?>) field.get(queues.get(null)));
    }

    /**
     * Longitude is left at 0. The fix is stamped with the current elapsed time unless a test
     * overrides it.
     */
    static Location fix(String provider, double lat) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setAltitude(10);
        location.setAccuracy(12.7f);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Moves the main looper's clock forward by ms and runs what falls due; with 0 it runs only
     * what is already due.
     */
    void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void phoneSensorsAndLocationsReachTheirQueues() throws Exception {
        // The permission is granted before the service is created, since the fix later in this
        // test has to reach it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // Creating the service registers its listeners with the SensorManager, so the events sent
        // next reach it.
        Robolectric.buildService(SensorPollService.class).create();
        // The first event fixes the shift from sensor time to the wall clock for the later ones.
        long before = System.currentTimeMillis();
        // Two sensor timestamps 20 ms apart, at 5 s and 5.02 s of sensor time.
        for (long nanos : new long[]{5_000_000_000L, 5_020_000_000L}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setTimestamp(nanos).setValues(new float[]{3, 4, 12}).build());
        }
        // The stored value is the vector's length: sqrt(3² + 4² + 12²) = sqrt(169) = 13.
        assertEquals(13f, queue("timedFloatValues").get(0));
        List<Object> times = queue("timedFloatTimes");
        assertTrue((Long) times.get(0) >= before);
        // The second wall-clock time is the first plus the 20 ms between the two sensor
        // timestamps.
        assertEquals((Long) times.get(0) + 20, times.get(1));

        // A fix 40 ms of elapsed time after the first event is stored 40 ms after it.
        Location gps = fix(LocationManager.GPS_PROVIDER, 32.1);
        // 5.04 s of elapsed time is 40 ms after the first event's 5 s, so it must map to the first
        // stored time plus 40.
        gps.setElapsedRealtimeNanos(5_040_000_000L);
        locations.simulateLocation(gps);
        idleFor(0);
        assertEquals((Long) times.get(0) + 40, queue("accelTimes").get(0));
        // The fix's fields land in the accel queues: altitude 10 as X, latitude 32.1 as Y, and
        // accuracy 12.7 stored as the count 12.
        assertEquals(10f, queue("accelX").get(0));
        assertEquals(32.1f, queue("accelY").get(0));
        assertEquals(12, queue("accelCounts").get(0));
    }

    @Test
    public void rotationVectorOfFourValuesHasNoHeading() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        Robolectric.buildService(SensorPollService.class).create();
        // Many phones send four values, without the heading accuracy.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setTimestamp(5_000_000_000L).setValues(new float[]{0.1f, 0.2f, 0.3f, 0.9f}).build());
        // The last entry is read because the static queue may already hold samples from earlier
        // events. The missing fourth-axis extra is stored as Float.MAX_VALUE.
        List<Object> headings = queue("fiveAxisExtraA");
        assertEquals(Float.MAX_VALUE, headings.get(headings.size() - 1));
        // Z, the third value 0.3, sits at the same index as the heading entry.
        assertEquals(0.3f, queue("fiveAxisZ").get(headings.size() - 1));
    }

    @Test
    public void locationsAreStoredForBandsSeenInTheLastThreeSeconds() throws Exception {
        // With the poll service stopped, flushes here come only from the explicit healthCheckTask
        // runs below.
        SensorPollService.stop();
        BackendStubServer backend = signedInBackend();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Robolectric.buildService(LocationService.class).create();
        // No band seen yet: the fix is dropped. The service takes a fix a second at most.
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 1));
        // The second fix comes a second later, since the service takes at most one fix a second.
        idleFor(1000);
        // A heart-rate reading marks band 41 as seen, so the 32.1 fix that follows is stored for
        // it.
        app.getEventBus().post(new Reading(Reading.ReadingType.HR, 72, "AA:BB:CC:DD:EE:41"));
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 32.1));
        idleFor(0);
        // Power connected: every band seen gets the last fix again.
        app.getEventBus().post(new Reading(Reading.ReadingType.HR, 70, "AA:BB:CC:DD:EE:42"));
        // The short sleep puts band 42's reading after the 32.1 fix; power connected then stores
        // that fix again for both bands.
        Thread.sleep(5);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idleFor(1000);
        // Flushes until 32.1 appears three times: once for band 41's fix, then once per band after
        // power connected. Splitting with limit -1 keeps trailing pieces, so 4 pieces mean 3
        // matches.
        await(() -> {
            SensorBatcher.healthCheckTask.run();
            return bandData(backend).split("32\\.1", -1).length == 4;
        });
        // The ticks drop both bands after three seconds; a new fix is then not stored.
        await(() -> {
            // Each Elapsed of 1000 ms moves the last-seen clock on; ticks repeat until both bands,
            // unseen for three seconds, have left the list.
            app.getEventBus().post(new Elapsed(1000L));
            return LocationService.instance.deviceRepository.getLastSeen().isEmpty();
        });
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 40));
        idleFor(0);
        SensorBatcher.healthCheckTask.run();
        Thread.sleep(500);
        // Neither the fix from before any band was seen (latitude 1) nor the one after both were
        // dropped (latitude 40) may reach the backend; the 500 ms sleep gives the flush time to
        // upload.
        assertFalse(bandData(backend).contains("\"locLat\":[1]") || bandData(backend).contains("\"locLat\":[40]"));
    }

    @Test
    public void aDestroyedLocationServiceTakesNoMoreFixes() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create();
        // Creating the service registers exactly one location listener, and destroying it must
        // remove that listener again.
        assertEquals(1, locations.getLocationUpdateListeners().size());
        service.destroy();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    /**
     * Shifts both wifi timestamps back by ms, as if that much time had passed since each was set.
     */
    static void outageOlderBy(long ms) {
        Preferences.lastWifiReset.set(Preferences.lastWifiReset.get() - ms);
        Preferences.lastWifiToggle.set(Preferences.lastWifiToggle.get() - ms);
    }

    @Test
    public void offlineForThreeMinutesTogglesWifi() throws Exception {
        // The BLE service runs the wifi check on each tick once Bluetooth is on.
        bluetoothOn();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected network is kept so it can be restored; a null active network counts as
        // offline.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        app.getEventBus().post(new Elapsed(1000L));
        // The first offline tick records when the outage began.
        assertTrue(Preferences.lastWifiReset.get() > 0);
        // After three minutes offline the app switches wifi off...
        outageOlderBy(180_001);
        app.getEventBus().post(new Elapsed(1000L));
        assertFalse(wifi.isWifiEnabled());
        assertEquals("disabling WIFI", ShadowToast.getTextOfLatestToast());
        // A further tick before ten seconds have passed leaves wifi off.
        app.getEventBus().post(new Elapsed(1000L));
        assertFalse(wifi.isWifiEnabled());
        // ...and on again ten seconds later.
        outageOlderBy(10_001);
        app.getEventBus().post(new Elapsed(1000L));
        assertTrue(wifi.isWifiEnabled());
        // Back online, both timers stop.
        shadowOf(network).setActiveNetworkInfo(online);
        app.getEventBus().post(new Elapsed(1000L));
        // Once online, the toggle time is reset to 0.
        assertEquals(0L, (long) Preferences.lastWifiToggle.get());
    }
}
