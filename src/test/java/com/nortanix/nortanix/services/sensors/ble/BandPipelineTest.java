package com.nortanix.nortanix.services.sensors.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;

import com.google.common.collect.Sets;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.nortanix.backendstub.BackendStubServer;
import com.nortanix.nortanix.App;
import com.nortanix.nortanix.TestApp;
import com.nortanix.nortanix.TestBackend;
import com.nortanix.nortanix.ble.protocol.BandParser;
import com.nortanix.nortanix.ble.protocol.PacketModels;
import com.nortanix.nortanix.model.Elapsed;
import com.nortanix.nortanix.model.Reading;
import com.nortanix.nortanix.util.Preferences;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * J15: a band found by the scan (through the backend's RSSI report) is connected, its packets
 * reach latestSamples, the bus, the batch and the backend; plus BandParser's packet rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BandPipelineTest.RestartedApp.class)
public class BandPipelineTest {
    static final String BAND = "AA:BB:CC:DD:EE:01";
    static final String BAND_ID = "AABBCCDDEE01";
    static final UUID SERVICE = UUID.fromString("6a4e4800-667b-11e3-949a-0800200c9a66");

    /**
     * The band reported 15 % a minute before this start: the battery state the app stored then
     * is on the device when the app starts again.
     */
    public static class RestartedApp extends TestApp {
        @Override
        public void onCreate() {
            long t = System.currentTimeMillis() - 61000;
            getSharedPreferences("battery-state-machine", MODE_PRIVATE).edit().putString("json",
                    "{\"" + BAND_ID + "\":{\"firstSeen\":" + t + ",\"lastBeep\":" + t + ",\"firstBeepDone\":false}}").commit();
            super.onCreate();
        }
    }

    public static class Readings {
        final List<Reading> list = new ArrayList<>();

        @Subscribe
        public void on(Reading r) {
            list.add(r);
        }

        int count(Reading.ReadingType type) {
            int n = 0;
            for (Reading r : list) if (r.getType() == type) n++;
            return n;
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    public static byte[] le(long value, int bytes) {
        byte[] b = new byte[bytes];
        for (int i = 0; i < bytes; i++) b[i] = (byte) (value >> (8 * i));
        return b;
    }

    /** A packet as the band sends it: 'W', type, counter, then the fields at their offsets. */
    public static byte[] packet(int type, int counter, Object... fieldsAtOffsets) {
        byte[] p = new byte[20];
        p[0] = 'W';
        p[1] = (byte) type;
        p[2] = (byte) counter;
        for (int i = 0; i < fieldsAtOffsets.length; i += 2) {
            byte[] f = (byte[]) fieldsAtOffsets[i + 1];
            System.arraycopy(f, 0, p, (Integer) fieldsAtOffsets[i], f.length);
        }
        return p;
    }

    static long watchSeconds(long millis) {
        return new BandParser().toSeconds(millis);
    }

    /** 100-nanosecond ticks since 3 January of year 1, as the RR packets count. */
    public static long ticks(long millis) {
        GregorianCalendar year1 = new GregorianCalendar(1, 0, 3);
        return (millis - year1.getTime().getTime() - year1.getTimeZone().getRawOffset()) * 10000;
    }

    public static byte[] accAbs(int seq, int x0, int y0, int z0, int x1, int y1, int z1) {
        ByteBuffer b = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : new int[]{x0, y0, z0, x1, y1, z1}) b.putShort((short) v);
        return packet(0x31, seq, 3, b.array());
    }

    /** The band data text of every raw message the backend received. */
    public static String bandData(BackendStubServer backend) {
        StringBuilder all = new StringBuilder();
        for (String body : backend.stored("/raw_messages")) {
            for (JsonElement message : JsonParser.parseString(body).getAsJsonArray()) {
                all.append(JsonParser.parseString(message.getAsJsonObject().get("data").getAsString())
                        .getAsJsonObject().get("microsoftBandData").getAsString()).append('\n');
            }
        }
        return all.toString();
    }

    @Test
    public void reportedBandIsConnectedAndItsPacketsReachCacheBusBatchAndBackend() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        BackendStubServer backend = TestBackend.start();
        Preferences.FIREBASE_TOKEN.set("fbstub." + Base64.getUrlEncoder().encodeToString("cr1|+15550001".getBytes()));
        assertTrue(App.backendAdapter.login(Preferences.FIREBASE_TOKEN.get()).execute().isSuccessful());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Three paired bands: multi-device mode, where a band is connected when the backend says so.
        Preferences.pairedDevices.set(Sets.newHashSet(BAND, "AA:BB:CC:DD:EE:02", "AA:BB:CC:DD:EE:03"));
        Readings readings = new Readings();
        app.getDataStore().register(readings);

        // Bluetooth was off at start: the app asked to enable it, and the system reports it on.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        assertEquals(1, scanner.getActiveScans().size());

        BluetoothDevice device = adapter.getRemoteDevice(BAND);
        shadowOf(device).setName("v\u00EDvosmart 4");
        byte[] advertising = new byte[18];
        advertising[0] = 17;
        advertising[1] = 0x07;
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(UUID.fromString("6a4e3e10-667b-11e3-949a-0800200c9a66").getLeastSignificantBits())
                .putLong(UUID.fromString("6a4e3e10-667b-11e3-949a-0800200c9a66").getMostSignificantBits());
        System.arraycopy(uuid.array(), 0, advertising, 2, 16);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertising), -60, 0);
        // The system scans and ticks; the backend answers the report until the band is queued.
        await(() -> {
            for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
                if (scan.scanFilters().get(0).matches(result)) {
                    scan.scanCallback().onScanResult(ScanSettings_ALL, result);
                }
            }
            app.getDataStore().post(new Elapsed(1000L));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return !shadowOf(device).getBluetoothGatts().isEmpty();
        });
        assertTrue(backend.stored("/report").get(0).contains("{\"mac\":\"" + BAND_ID + "\",\"rssi\":-60"));

        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(UUID.fromString("6a4e4803-667b-11e3-949a-0800200c9a66"),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        data.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        data.setValue(new byte[]{0});
        service.addCharacteristic(data);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("6a4e4801-667b-11e3-949a-0800200c9a66"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(data);
        shadowOf(gatt).setRssi(-60);
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        // The band's clock is an hour behind the phone's.
        long now = System.currentTimeMillis();
        long watch = watchSeconds(now - 3600_000L);
        List<byte[]> packets = Arrays.asList(
                new byte[]{1, 2, 3},
                packet(0xA1, 1, 3, le(watch, 4), 7, le(0, 2), 9, new byte[]{1, 2, 3}),
                packet(0xA0, 2, 3, le(watch, 4), 11, le(4321, 4), 16, new byte[]{15}, 17, le(250, 2)),
                packet(0x10, 3, 3, le(watch + 1, 4), 7, new byte[]{72, 90}),
                packet(0x10, 3, 3, le(watch + 1, 4), 7, new byte[]{72, 90}),
                packet(0x20, 4, 3, le(ticks(now - 3600_000L), 8), 11, le(812, 2)),
                accAbs(5, 1000, 0, 0, 0, 600, 800),
                packet(0xE0, 6));
        for (byte[] p : packets) {
            data.setValue(p);
            callback.onCharacteristicChanged(gatt, data);
            if (p[1] == (byte) 0xA1) {
                // The time sync: mode 2 with the phone's time in watch seconds and its zone offset.
                await(() -> shadowOf(gatt).getLatestWrittenBytes().length == 10 && shadowOf(gatt).getLatestWrittenBytes()[8] == 2);
                byte[] sync = shadowOf(gatt).getLatestWrittenBytes();
                assertEquals(watchSeconds(now), ByteBuffer.wrap(sync, 2, 4).order(ByteOrder.LITTLE_ENDIAN).getInt(), 5);
            }
        }
        await(() -> readings.count(Reading.ReadingType.EMERGENCY) == 1);

        Map<Reading.ReadingType, SensorBleService.CachedValue> cached = App.getSensorManager().latestSamples.get(BAND);
        assertEquals(72, cached.get(Reading.ReadingType.HR).value);
        assertEquals(4321L, cached.get(Reading.ReadingType.STEPS).value);
        assertEquals(15, cached.get(Reading.ReadingType.BATTERY).value);
        assertEquals((short) 250, cached.get(Reading.ReadingType.CALORIES).value);
        // The repeated heart-rate packet is dropped; RR in seconds; both accelerometer samples.
        assertEquals(1, readings.count(Reading.ReadingType.HR));
        assertEquals(1, readings.count(Reading.ReadingType.RR));
        assertEquals(2, readings.count(Reading.ReadingType.MAGNITUDE));
        await(() -> readings.count(Reading.ReadingType.BATTERY_ALERT) == 1);
        assertEquals(App.getStringRes(com.nortanix.nortanix.box.R.string.low_battery_alert), ShadowToast.getTextOfLatestToast());

        // The band's emergency button: the WATCH emergency alert reaches the backend.
        await(() -> !backend.stored("/api/v1/events").isEmpty());
        String event = backend.stored("/api/v1/events").get(0);
        assertTrue(event, event.contains("\"watch_id\":\"" + BAND_ID + "\"") && event.contains("\"source\":\"Watch\""));
        // The timer's flush sends the batch: heart rate on the phone's clock, steps, battery, RR.
        await(() -> bandData(backend).contains("\"hr\":[72]"));
        // Band times are moved onto the phone's clock: the batch starts at the first accelerometer
        // sample, and the heart rate read a watch second later is 1000 ms after it.
        long ts = JsonParser.parseString(backend.stored("/raw_messages").get(0)).getAsJsonArray().get(0).getAsJsonObject().get("ts").getAsLong();
        assertEquals(now, ts, 2000);
        String raw = bandData(backend);
        assertTrue(raw, raw.contains("\"steps\":[4321]") && raw.contains("\"btry\":[15]")
                && raw.contains("\"cal\":[250]") && raw.contains("\"rr\":[0.812]") && raw.contains("\"accMag\":[1,1]")
                && raw.contains("\"hrTimes\":[1000]") && raw.contains("\"accTimes\":[0,40]"));
        backend.stop();
    }

    static final int ScanSettings_ALL = android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
}
