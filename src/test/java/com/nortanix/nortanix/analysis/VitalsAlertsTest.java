package com.nortanix.nortanix.analysis;

import static com.nortanix.nortanix.services.sensors.ble.BandPipelineTest.await;
import static com.nortanix.nortanix.services.sensors.ble.BandPipelineTest.bandData;
import static com.nortanix.nortanix.services.sensors.ble.BandPipelineTest.bluetoothOn;
import static com.nortanix.nortanix.services.sensors.ble.BandPipelineTest.signedInBackend;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nortanix.backendstub.BackendStubServer;
import com.nortanix.nortanix.App;
import com.nortanix.nortanix.model.HealthEvent;
import com.squareup.otto.Subscribe;

import org.joda.time.DateTimeUtils;
import org.joda.time.LocalTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * J16: heart-rate and fall series become HealthEvents, which the BLE service hands to
 * AlertDispatcher; its jobs reach the backend and its readings the batch.
 */
@RunWith(RobolectricTestRunner.class)
public class VitalsAlertsTest {
    BackendStubServer backend;
    final List<HealthEvent> events = new ArrayList<>();

    public class Events {
        @Subscribe
        public void on(HealthEvent event) {
            events.add(event);
        }
    }

    @Before
    public void bluetoothOnAndSignedIn() throws Exception {
        backend = signedInBackend();
        // The BLE service starts and listens for HealthEvents.
        bluetoothOn();
        App.getInstance().getEventBus().register(new Events());
    }

    int count(String key, HealthEvent.HealthEventType type) {
        int n = 0;
        for (HealthEvent e : events) if (e.getType() == type && e.getDetail().equals(key)) n++;
        return n;
    }

    /** One sample every step ms, ending now, as the BLE service feeds them. */
    void series(String key, int bpm, long spanMs, long stepMs) {
        long now = System.currentTimeMillis();
        for (long t = now - spanMs; t <= now; t += stepMs) App.getVitalsAnalyzer().onHeartRateSample(bpm, t, key);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fallAndStressReachTheBackendAndTheBatch() throws Exception {
        VitalsAnalyzer analyzer = App.getVitalsAnalyzer();
        long t = System.currentTimeMillis();
        analyzer.onFallMagnitude(2.0, t - 100, "AABBCCDDEE11");
        analyzer.onFallMagnitude(3.0, t, "AABBCCDDEE11");
        analyzer.onFallMagnitude(4.0, t + 200, "AABBCCDDEE11");
        // The highest peak of the second after the trigger is the fall; its cleared state goes in
        // the batch, and 20 s later the fall trigger goes out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        await(() -> count("AABBCCDDEE11", HealthEvent.HealthEventType.FALL_SUSPICIOUS) == 1);
        assertEquals(t + 200, (long) events.get(0).getTimestamp());
        await(() -> bandData(backend).contains("\"fall\":[0]"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        await(() -> backend.stored("/api/v1/fall_detection").size() == 1);
        assertTrue(backend.stored("/api/v1/fall_detection").get(0).contains("\"watch_id\":\"AABBCCDDEE11\",\"ts\":" + (t + 200)));
        await(() -> bandData(backend).contains("\"fall\":[1]"));

        analyzer.onHeartRateSample(130, t, "AABBCCDDEE12");
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> backend.stored("/hr_stress_check").size() == 1);
        assertTrue(backend.stored("/hr_stress_check").get(0).contains("\"watch_id\":\"AABBCCDDEE12\""));
        await(() -> bandData(backend).contains("\"abnormalHr\":[2]"));
    }

    @Test
    public void heartRateThresholdsWindowsAndIntervals() throws Exception {
        // 130 bpm for 70 s: stress at once, the high average once 45 s are in its window, very
        // high once 67.5 s are; a second such series within the intervals raises nothing.
        series("AABBCCDDEE21", 130, 70_000, 5_000);
        series("AABBCCDDEE21", 130, 70_000, 5_000);
        assertEquals(1, count("AABBCCDDEE21", HealthEvent.HealthEventType.STRESS_HR));
        assertEquals(1, count("AABBCCDDEE21", HealthEvent.HealthEventType.HIGH_HR));
        assertEquals(1, count("AABBCCDDEE21", HealthEvent.HealthEventType.VERY_HIGH_HR));
        // 115 bpm: stress only (the high average starts at 120, very high above 115).
        series("AABBCCDDEE22", 115, 70_000, 5_000);
        assertEquals(1, count("AABBCCDDEE22", HealthEvent.HealthEventType.STRESS_HR));
        assertEquals(4, events.size());
        // Low at 40 and under, once the window holds more than 45 s; 41 or a short span is not low.
        series("AABBCCDDEE23", 40, 40_000, 5_000);
        series("AABBCCDDEE24", 41, 50_000, 5_000);
        series("AABBCCDDEE27", 40, 50_000, 5_000);
        assertEquals(5, events.size());
        assertEquals(1, count("AABBCCDDEE27", HealthEvent.HealthEventType.LOW_HR));
        // A long rise above 90 is an HR jump only at night (00:01 to 06:01).
        DateTimeUtils.setCurrentMillisFixed(new LocalTime(12, 0).toDateTimeToday().getMillis());
        series("AABBCCDDEE25", 100, 480_000, 30_000);
        DateTimeUtils.setCurrentMillisFixed(new LocalTime(3, 0).toDateTimeToday().getMillis());
        series("AABBCCDDEE26", 100, 480_000, 30_000);
        DateTimeUtils.setCurrentMillisSystem();
        assertEquals(0, count("AABBCCDDEE25", HealthEvent.HealthEventType.HIGH_HR));
        assertEquals(1, count("AABBCCDDEE26", HealthEvent.HealthEventType.HIGH_HR));
        await(() -> backend.stored("/api/v1/events").toString().contains("LowHr")
                && backend.stored("/high_hr_check").size() == 1);
    }
}
