/*
 * Runs one band end to end on an app that starts with a stored battery state. Bluetooth is
 * reported on, and scan results matching the service's filter are fed in until the app opens a
 * GATT connection. The GATT is then given the band's service and characteristics, and packets
 * built by packet() and its helpers arrive as characteristic notifications. Results are read from
 * the event bus through a Readings subscriber, from SensorBleService.latestSamples and from the
 * backend's stored requests. The static helpers await, signedInBackend, bluetoothOn and bandData
 * are shared with the other data-side tests.
 */
package com.nortanix.nortanix.services.sensors.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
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
import com.nortanix.nortanix.box.R;
import com.nortanix.nortanix.model.Elapsed;
import com.nortanix.nortanix.model.Reading;
import com.nortanix.nortanix.util.Preferences;
import com.squareup.otto.Subscribe;

import org.junit.After;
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
import java.util.*;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * J15: a band the backend's answer to the RSSI report names is connected; its packets reach
 * latestSamples, the bus, the batch and the backend. Also the helpers of the data-side tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BandPipelineTest.RestartedApp.class)
public class BandPipelineTest {
    /**
     * BAND_ID is the address without its colons, the form the backend reports and raw messages
     * use.
     */
    static final String BAND = "AA:BB:CC:DD:EE:01", BAND_ID = "AABBCCDDEE01";
    /** The band counts seconds from 31 December 1989, midnight UTC. */
    static final long BAND_EPOCH = 631065600000L;
    /**
     * Captured when the test object is built, so restoreLocaleAndZone can undo the test's changes
     * to these JVM-wide defaults.
     */
    private final Locale locale = Locale.getDefault();
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreLocaleAndZone() {
        Locale.setDefault(locale);
        TimeZone.setDefault(zone);
    }

    /** The band reported 15 % a minute before this start; the app stored that state then. */
    public static class RestartedApp extends TestApp {
        @Override
        public void onCreate() {
            // 61 s before start, so firstSeen and lastBeep both lie just over a minute back.
            long t = System.currentTimeMillis() - 61000;
            // Written with commit before super.onCreate, so the state is stored before the app's
            // own start-up runs.
            getSharedPreferences("battery-state-machine", MODE_PRIVATE).edit().putString("json", "{\"" + BAND_ID
                    + "\":{\"firstSeen\":" + t + ",\"lastBeep\":" + t + ",\"firstBeepDone\":false}}").commit();
            super.onCreate();
        }
    }

    /**
     * Records the type of each Reading posted on the bus once it is registered, duplicates
     * included, so counts can be checked.
     */
    public static class Readings {
        final List<Reading.ReadingType> types = new ArrayList<>();

        @Subscribe
        public void on(Reading r) {
            types.add(r.getType());
        }
    }

    /**
     * Up to 150 rounds of a 100 ms sleep plus draining the main looper, about 15 s, stopping once
     * the condition holds. The last check fails the test if it never did.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The backend stand-in with the user of the stored Firebase token signed in. */
    public static BackendStubServer signedInBackend() throws Exception {
        BackendStubServer backend = TestBackend.start();
        Preferences.FIREBASE_TOKEN.set("fbstub." + Base64.getUrlEncoder().encodeToString("cr1|+15550001".getBytes()));
        // The login runs synchronously and must succeed before any test goes on.
        assertTrue(App.backendAdapter.login(Preferences.FIREBASE_TOKEN.get()).execute().isSuccessful());
        return backend;
    }

    /** The system reports Bluetooth on (the app asked for it at start): the BLE service starts. */
    public static void bluetoothOn() {
        // The broadcast is followed by five seconds of main-looper time for whatever it schedules.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** The band data text of every raw message the backend received. */
    public static String bandData(BackendStubServer backend) {
        // Each message's band data is a JSON string inside its data string, so it is parsed twice;
        // each text ends with a newline.
        StringBuilder all = new StringBuilder();
        for (String body : backend.stored("/raw_messages")) {
            for (JsonElement m : JsonParser.parseString(body).getAsJsonArray()) {
                all.append(JsonParser.parseString(m.getAsJsonObject().get("data").getAsString())
                        .getAsJsonObject().get("microsoftBandData").getAsString()).append('\n');
            }
        }
        return all.toString();
    }

    /**
     * Byte i holds bits 8i to 8i+7, so le(0x0102, 2) gives {0x02, 0x01}; bits beyond the width are
     * dropped.
     */
    public static byte[] le(long value, int bytes) {
        byte[] b = new byte[bytes];
        for (int i = 0; i < bytes; i++) b[i] = (byte) (value >> (8 * i));
        return b;
    }

    /** A packet as the band sends it: 'W', type, counter, then fields at their offsets. */
    public static byte[] packet(int type, int counter, Object... fieldsAtOffsets) {
        // Every packet is 20 bytes; unset bytes stay 0, and the counter keeps only its low byte.
        byte[] p = new byte[20];
        p[0] = 'W';
        p[1] = (byte) type;
        p[2] = (byte) counter;
        // Arguments come in pairs of offset then bytes: the pair 3, le(t, 4) puts t's four bytes
        // at offsets 3 to 6.
        for (int i = 0; i < fieldsAtOffsets.length; i += 2) {
            byte[] f = (byte[]) fieldsAtOffsets[i + 1];
            System.arraycopy(f, 0, p, (Integer) fieldsAtOffsets[i], f.length);
        }
        return p;
    }

    /** 100-nanosecond ticks since 3 January of year 1, as the RR packets count. */
    public static long ticks(long millis) {
        GregorianCalendar year1 = new GregorianCalendar(1, 0, 3);
        // getTime is the default zone's local midnight. Subtracting the raw offset as well makes
        // the count start at UTC midnight whatever the zone. Times 10 000 turns ms into 100-ns
        // ticks, since 1 ms is 10 000 of them.
        return (millis - year1.getTime().getTime() - year1.getTimeZone().getRawOffset()) * 10000;
    }

    public static byte[] accAbs(int seq, int... xyzxyz) {
        // Six little-endian shorts, two samples of x, y, z, taking offsets 3 to 14 of a 0x31
        // packet.
        ByteBuffer b = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : xyzxyz) b.putShort((short) v);
        return packet(0x31, seq, 3, b.array());
    }

    static UUID uuid(String prefix) {
        // The band's UUIDs share this suffix and differ only in the first part.
        return UUID.fromString(prefix + "-667b-11e3-949a-0800200c9a66");
    }

    @Test
    public void reportedBandIsConnectedAndItsPacketsReachCacheBusBatchAndBackend() throws Exception {
        // A phone in Sydney, on daylight saving time on 31 December, with comma decimals.
        Locale.setDefault(Locale.GERMANY);
        TimeZone.setDefault(TimeZone.getTimeZone("Australia/Sydney"));
        App app = (App) RuntimeEnvironment.getApplication();
        BackendStubServer backend = signedInBackend();
        // Every sound the app plays reports a 100 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Three paired bands: multi-device mode, where the backend's answer picks the connection.
        Preferences.pairedDevices.set(Sets.newHashSet(BAND, "AA:BB:CC:DD:EE:02", "AA:BB:CC:DD:EE:03"));
        Readings readings = new Readings();
        app.getEventBus().register(readings);
        bluetoothOn();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        BluetoothDevice device = adapter.getRemoteDevice(BAND);
        shadowOf(device).setName("v\u00EDvosmart 4");
        // An advertising structure whose length of 17 covers its type byte plus a 16-byte service
        // UUID, written low half first as the record format expects.
        ByteBuffer advertising = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 7)
                .putLong(uuid("6a4e3e10").getLeastSignificantBits()).putLong(uuid("6a4e3e10").getMostSignificantBits());
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertising.array()), -60, 0);
        // The system delivers matching scan results and the ticker ticks until the band is queued.
        await(() -> {
            for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
                if (scan.scanFilters().get(0).matches(result)) scan.scanCallback().onScanResult(1, result);
            }
            app.getEventBus().post(new Elapsed(1000L));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return !shadowOf(device).getBluetoothGatts().isEmpty();
        });
        // The backend's report carries the band's colon-free ID with the scan's RSSI of -60.
        assertTrue(backend.stored("/report").get(0).contains("{\"mac\":\"" + BAND_ID + "\",\"rssi\":-60"));

        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(uuid("6a4e4800"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The data characteristic carries the notification descriptor and starts with a one-byte
        // value.
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(uuid("6a4e4803"), 0x12, 1);
        data.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 16));
        data.setValue(new byte[]{0});
        service.addCharacteristic(data);
        AtomicReference<Runnable> onCommand = new AtomicReference<>();
        // The command characteristic runs the one-shot action in onCommand the next time the app
        // sets its value, then clears it. It is used at the end to start the binder thread at the
        // moment the tick writes.
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid("6a4e4801"), 0x08, 16) {
            @Override
            public boolean setValue(byte[] value) {
                Runnable r = onCommand.getAndSet(null);
                if (r != null) r.run();
                return super.setValue(value);
            }
        });
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(data);
        shadowOf(gatt).setRssi(-60);
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Reporting the connection makes the app discover the service and write the
        // notification-enable value as its latest write.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        // The band's clock is an hour behind; a packet without the 'W' header is dropped.
        long now = System.currentTimeMillis();
        // Band seconds an hour behind the phone: (now - 3 600 000 - BAND_EPOCH) / 1000.
        long watch = (now - 3600_000L - BAND_EPOCH) / 1000;
        // The three-byte packet lacks the 'W' header and must be dropped. The 0xA0 packet supplies
        // the steps 4321, battery 15 and calories 250 read back below, the 0x10 packets heart rate
        // 72, and the 0x20 packet an RR of 812.
        for (byte[] p : Arrays.asList(new byte[]{1, 2, 3},
                packet(0xA1, 1, 3, le(watch, 4), 7, le(0, 2), 9, new byte[]{1, 2, 3}),
                packet(0xA0, 2, 3, le(watch, 4), 7, le(0xC0FFEE01L, 4), 11, le(4321, 4), 16, new byte[]{15}, 17, le(250, 2)),
                packet(0x10, 3, 3, le(watch + 1, 4), 7, new byte[]{72, 90}),
                packet(0x10, 3, 3, le(watch + 1, 4), 7, new byte[]{72, 90}),
                packet(0x20, 4, 3, le(ticks(now - 3600_000L), 8), 11, le(812, 2)),
                accAbs(5, 1000, 0, 0, 0, 600, 800),
                // Two samples: the second is the first plus one-byte deltas.
                packet(0x30, 7, 3, new byte[]{2}, 4, le(100, 2), 8, le(1000, 2), 10, new byte[]{5, -5, 0}),
                packet(0xE0, 6))) {
            data.setValue(p);
            callback.onCharacteristicChanged(gatt, data);
            // After the 0xA1 packet the app writes a 10-byte sync. Byte 8 is mode 2 and bytes 2 to
            // 5 hold the phone's time in band seconds, allowed to differ by 5 since now was read
            // earlier.
            if (p[1] == (byte) 0xA1) {
                // The time sync: mode 2 with the phone's time in watch seconds.
                await(() -> shadowOf(gatt).getLatestWrittenBytes().length == 10);
                byte[] sync = shadowOf(gatt).getLatestWrittenBytes();
                assertEquals(2, sync[8]);
                assertEquals((now - BAND_EPOCH) / 1000, ByteBuffer.wrap(sync, 2, 4).order(ByteOrder.LITTLE_ENDIAN).getInt(), 5);
            }
        }
        // A 15 % battery with the stored state brings a BATTERY_ALERT and the low-battery toast
        // checked below.
        await(() -> readings.types.contains(Reading.ReadingType.EMERGENCY) && readings.types.contains(Reading.ReadingType.BATTERY_ALERT));
        Map<Reading.ReadingType, SensorBleService.CachedValue> cached = App.getSensorBleService().latestSamples.get(BAND);
        assertEquals(72, cached.get(Reading.ReadingType.HR).value);
        assertEquals(4321L, cached.get(Reading.ReadingType.STEPS).value);
        assertEquals(15, cached.get(Reading.ReadingType.BATTERY).value);
        assertEquals((short) 250, cached.get(Reading.ReadingType.CALORIES).value);
        // The repeated heart-rate packet is dropped.
        assertEquals(1, Collections.frequency(readings.types, Reading.ReadingType.HR));
        assertEquals(1, Collections.frequency(readings.types, Reading.ReadingType.RR));
        // Two MAGNITUDE readings come from the absolute packet and two from the delta packet.
        assertEquals(4, Collections.frequency(readings.types, Reading.ReadingType.MAGNITUDE));
        assertEquals(App.getStringRes(R.string.low_battery_alert), ShadowToast.getTextOfLatestToast());

        await(() -> !backend.stored("/api/v1/events").isEmpty());
        String event = backend.stored("/api/v1/events").get(0);
        assertTrue(event, event.contains("\"watch_id\":\"" + BAND_ID + "\"") && event.contains("\"source\":\"Watch\""));
        // The timer's flush: band times on the phone's clock, from the first accelerometer sample.
        await(() -> bandData(backend).contains("\"hr\":[72]"));
        long ts = JsonParser.parseString(backend.stored("/raw_messages").get(0)).getAsJsonArray().get(0).getAsJsonObject().get("ts").getAsLong();
        // The first message's ts lies within 2 s of now, so the band's times, an hour behind, were
        // moved onto the phone's clock.
        assertEquals(now, ts, 2000);
        String raw = bandData(backend);
        // The RR of 812 is uploaded as 0.812, and each field is matched as a dot-decimal JSON
        // array.
        for (String field : new String[]{"\"hrTimes\":[1000]", "\"steps\":[4321]", "\"btry\":[15]", "\"cal\":[250]",
                "\"rr\":[0.812]", "\"accMag\":[1,1", "\"accTimes\":[0,40", "0.105"}) {
            assertTrue(raw, raw.contains(field));
        }

        // A second band's connection callback comes in on a binder thread while the tick's loop
        // writes the keep-alive: it waits for the loop instead of changing the map under it.
        BluetoothGatt other = adapter.getRemoteDevice("AA:BB:CC:DD:EE:09").connectGatt(app, false, callback);
        // Status 133 with STATE_DISCONNECTED, delivered from its own thread as a binder thread
        // would deliver it.
        Thread binder = new Thread(() -> callback.onConnectionStateChange(other, 133, BluetoothProfile.STATE_DISCONNECTED));
        // When the tick writes the command characteristic, the binder thread starts and the tick
        // spins until that thread is BLOCKED on the lock the tick holds, or has finished.
        onCommand.set(() -> {
            binder.start();
            while (binder.getState() != Thread.State.BLOCKED && binder.getState() != Thread.State.TERMINATED) Thread.yield();
        });
        app.getEventBus().post(new Elapsed(1000L));
        binder.join();
        // Once the tick releases the lock, the waiting callback runs and closes the second
        // device's GATT.
        assertTrue(shadowOf(other).isClosed());
        backend.stop();
    }
}
