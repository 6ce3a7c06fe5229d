package com.nortanix.nortanix.services;

import static com.nortanix.nortanix.services.sensors.ble.BandPipelineTest.await;
import static com.nortanix.nortanix.services.sensors.ble.BandPipelineTest.bandData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.nortanix.backendstub.BackendStubServer;
import com.nortanix.nortanix.App;
import com.nortanix.nortanix.TestBackend;
import com.nortanix.nortanix.model.Elapsed;
import com.nortanix.nortanix.model.Reading;
import com.nortanix.nortanix.sensorcache.SensorBatcher;
import com.nortanix.nortanix.services.sensors.SensorPollService;
import com.nortanix.nortanix.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

/**
 * J18 phone sensors, J19 device location and J29 wifi watchdog: the gateway's own sensors and
 * network, started as Android starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewaySensorsTest {
    final App app = (App) RuntimeEnvironment.getApplication();

    /** A phone-sensor queue of the batcher; nothing sends these, so they are read in place. */
    static List<Object> queue(String name) throws Exception {
        Field queues = SensorBatcher.class.getDeclaredField("sampleQueues");
        queues.setAccessible(true);
        Object sampleQueues = queues.get(null);
        Field field = sampleQueues.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return new ArrayList<>((Collection<?>) field.get(sampleQueues));
    }

    static Location fix(String provider, double lat, double lng) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAltitude(10);
        location.setAccuracy(12.7f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void phoneSensorsAndLocationsReachTheirQueues() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        for (Sensor s : new Sensor[]{accelerometer, gyroscope, rotation}) shadowOf(sensors).addSensor(s);
        Robolectric.buildService(SensorPollService.class).create();

        // The first event fixes the offset from sensor time to the wall clock for all later ones.
        long before = System.currentTimeMillis();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setTimestamp(5_000_000_000L).setValues(new float[]{3, 4, 12}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setTimestamp(5_020_000_000L).setValues(new float[]{0, 0, 1}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
                .setTimestamp(0).setValues(new float[]{1, 1, 1}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setTimestamp(5_040_000_000L).setValues(new float[]{0.1f, 0.2f, 0.3f}).build());
        assertEquals(13f, queue("timedFloatValues").get(0));
        List<Object> times = queue("timedFloatTimes");
        assertTrue((Long) times.get(0) >= before);
        assertEquals((Long) times.get(0) + 20, times.get(1));
        assertTrue(queue("triAxisAltX").isEmpty());
        assertEquals(Float.MAX_VALUE, queue("fiveAxisExtraA").get(0));
        assertEquals(-1f, queue("fiveAxisExtraB").get(0));

        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(fix(LocationManager.GPS_PROVIDER, 32.1, 34.8));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10f, queue("accelX").get(0));
        assertEquals(32.1f, queue("accelY").get(0));
        assertEquals(34.8f, queue("accelZ").get(0));
        assertEquals(12, queue("accelCounts").get(0));
    }

    @Test
    public void locationsAreStoredForBandsSeenInTheLastThreeSeconds() throws Exception {
        // The batch is flushed below in the timer's place.
        SensorPollService.stop();
        BackendStubServer backend = TestBackend.start();
        Preferences.FIREBASE_TOKEN.set("fbstub." + Base64.getUrlEncoder().encodeToString("cr1|+15550001".getBytes()));
        assertTrue(App.backendAdapter.login(Preferences.FIREBASE_TOKEN.get()).execute().isSuccessful());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Robolectric.buildService(LocationService.class).create();

        // No band seen: the fix is dropped.
        shadowOf(locations).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 1, 1));
        // The service asks for a fix a second at most.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        app.getDataStore().post(new Reading(Reading.ReadingType.HR, 72, "AA:BB:CC:DD:EE:41"));
        shadowOf(locations).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 32.1, 34.8));
        shadowOf(Looper.getMainLooper()).idle();
        // Power connected: every band seen gets the last fix again, flagged as charging.
        app.getDataStore().post(new Reading(Reading.ReadingType.HR, 70, "AA:BB:CC:DD:EE:42"));
        Thread.sleep(5);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> {
            SensorBatcher.healthCheckTask.run();
            return bandData(backend).split("32\\.1", -1).length == 4;
        });
        assertFalse(bandData(backend).contains("\"locLat\":[1]"));

        // Three seconds later the ticks have dropped both bands, and a new fix is not stored.
        await(() -> {
            app.getDataStore().post(new Elapsed(1000L));
            shadowOf(Looper.getMainLooper()).idle();
            return LocationService.instance.deviceRepository.getLastSeen().isEmpty();
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(locations).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 40, 40));
        shadowOf(Looper.getMainLooper()).idle();
        SensorBatcher.healthCheckTask.run();
        Thread.sleep(500);
        assertFalse(bandData(backend).contains("\"locLat\":[40]"));
        backend.stop();
    }

    static void outageOlderBy(long ms) {
        Preferences.lastWifiReset.set(Preferences.lastWifiReset.get() - ms);
        Preferences.lastWifiToggle.set(Preferences.lastWifiToggle.get() - ms);
    }

    @Test
    public void offlineForThreeMinutesTogglesWifi() throws Exception {
        // The BLE service runs the wifi check on each tick once Bluetooth is on.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);

        app.getDataStore().post(new Elapsed(1000L));
        long since = Preferences.lastWifiReset.get();
        assertTrue(since > 0 && since == Preferences.lastWifiToggle.get());
        // The outage began three minutes ago: wifi is switched off by the app...
        outageOlderBy(180_001);
        app.getDataStore().post(new Elapsed(1000L));
        assertFalse(wifi.isWifiEnabled());
        assertEquals("disabling WIFI", ShadowToast.getTextOfLatestToast());
        assertEquals(0L, (long) Preferences.lastWifiReset.get());
        // ...and switched on again once the outage is ten seconds older.
        app.getDataStore().post(new Elapsed(1000L));
        assertFalse(wifi.isWifiEnabled());
        outageOlderBy(10_001);
        app.getDataStore().post(new Elapsed(1000L));
        assertTrue(wifi.isWifiEnabled());

        // Back online, both timers stop.
        shadowOf(network).setActiveNetworkInfo(online);
        app.getDataStore().post(new Elapsed(1000L));
        assertEquals(0L, (long) Preferences.lastWifiToggle.get());
    }
}
