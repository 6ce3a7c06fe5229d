package com.nortanix.nortanix.sensorcache;

import static com.nortanix.nortanix.services.sensors.ble.BandPipelineTest.await;
import static com.nortanix.nortanix.services.sensors.ble.BandPipelineTest.signedInBackend;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nortanix.backendstub.BackendStubServer;
import com.nortanix.nortanix.App;
import com.nortanix.nortanix.backend.MessageDataStructure.Message;
import com.nortanix.nortanix.backend.MessageDataStructure.Messages;
import com.nortanix.nortanix.jobs.ServerMessageJob;
import com.nortanix.nortanix.services.sensors.SensorPollService;
import com.nortanix.nortanix.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * J17: SensorPollService's timer flushes the batcher to raw_messages and sends the health check;
 * the flush's rules (one-second rounds, repeats, the 250 cap) and the message-count quota.
 */
@RunWith(RobolectricTestRunner.class)
public class BatchUploadTest {
    BackendStubServer backend;
    final SensorBatcher batcher = App.getSensorBatcher();

    @Before
    public void signIn() throws Exception {
        backend = signedInBackend();
    }

    /** Each POST to raw_messages, as the band data of its messages for one watch. */
    List<List<JsonObject>> posts(String watchId) {
        List<List<JsonObject>> posts = new ArrayList<>();
        for (String body : backend.stored("/raw_messages")) {
            List<JsonObject> messages = new ArrayList<>();
            for (JsonElement m : JsonParser.parseString(body).getAsJsonArray()) {
                if (!m.getAsJsonObject().get("watch_id").getAsString().equals(watchId)) continue;
                messages.add(JsonParser.parseString(JsonParser.parseString(m.getAsJsonObject().get("data").getAsString())
                        .getAsJsonObject().get("microsoftBandData").getAsString()).getAsJsonObject());
            }
            if (!messages.isEmpty()) posts.add(messages);
        }
        return posts;
    }

    @Test
    public void timerFlushesReadingsAndSendsTheHealthCheck() throws Exception {
        batcher.addHeartRateReading(70, 1, 90, System.currentTimeMillis(), "AA:BB:CC:DD:EE:31");
        await(() -> posts("AABBCCDDEE31").size() == 1);
        assertEquals("[70]", posts("AABBCCDDEE31").get(0).get(0).get("hr").toString());
        // Each tick takes 3 s off the three-minute countdown: the 60th sends the check.
        SensorPollService.stop();
        for (int i = 0; i < 60; i++) SensorBatcher.healthCheckTask.run();
        await(() -> backend.stored("/api/v1/gateway_hc").size() == 1);
        JsonObject check = JsonParser.parseString(backend.stored("/api/v1/gateway_hc").get(0)).getAsJsonObject();
        assertEquals(Preferences.gatewayIdPref.get(), check.get("gateway_id").getAsString());
        assertEquals(80, check.get("phone_battery_level").getAsInt());
    }

    @Test
    public void roundsOfOneSecondRepeatsTheCapAndTheQuota() throws Exception {
        SensorPollService.stop();
        long t = System.currentTimeMillis() - 300_000;
        String band = "AA:BB:CC:DD:EE:32";
        assertTrue(batcher.addHeartRateReading(70, 1, 90, t, band));
        assertFalse(batcher.addHeartRateReading(71, 1, 90, t, band));
        for (long offset : new long[]{0, 500, 1000, 1001, 2500}) batcher.addAccelerationReading(1, 0, 0, t + offset, band);
        SensorBatcher.healthCheckTask.run();
        await(() -> posts("AABBCCDDEE32").size() == 1);
        List<JsonObject> rounds = posts("AABBCCDDEE32").get(0);
        assertEquals(3, rounds.size());
        assertEquals("[0,500,1000]", rounds.get(0).get("accTimes").toString());
        assertEquals("[70]", rounds.get(0).get("hr").toString());
        assertEquals("[0]", rounds.get(1).get("accTimes").toString());
        assertFalse(rounds.get(1).has("hr"));
        // Once sent, the same time is taken again.
        assertTrue(batcher.addHeartRateReading(71, 1, 90, t, band));

        // A device stops at 250 messages a flush; the drain goes on with a job of its own.
        for (int i = 0; i < 251; i++) batcher.addAccelerationReading(0, 0, 1, t + i * 1001L, "AA:BB:CC:DD:EE:33");
        SensorBatcher.healthCheckTask.run();
        await(() -> posts("AABBCCDDEE33").size() == 2);
        assertEquals(250, posts("AABBCCDDEE33").get(0).size());
        assertEquals(1, posts("AABBCCDDEE33").get(1).size());

        // Each upload that reached the backend adds its messages to the quota, which keeps its
        // first time; a day after that time the timer queues the daily count, which sends and resets it.
        int sent = 0;
        for (String body : backend.stored("/raw_messages")) sent += JsonParser.parseString(body).getAsJsonArray().size();
        final int uploaded = sent;
        await(() -> Preferences.quotaCount.get() == uploaded);
        long start = Preferences.quotaTime.get();
        assertTrue(start > t);
        long dayEarlier = start - 24 * 60 * 60 * 1000L;
        Preferences.quotaTime.set(dayEarlier);
        SensorBatcher.healthCheckTask.run();
        String path = "/api/v1/message_count/" + Preferences.gatewayIdPref.get();
        await(() -> backend.stored(path).size() == 1);
        assertTrue(backend.stored(path).get(0), backend.stored(path).get(0).contains("start_ts=" + dayEarlier + "&endTime="));
        assertTrue(backend.stored(path).get(0).endsWith("message_count=" + uploaded));
        assertEquals(0, (int) Preferences.quotaCount.get());
    }

    @Test
    public void readingAheadOfThePhoneClockWaitsForALaterFlush() throws Exception {
        SensorPollService.stop();
        // A band whose clock is a minute ahead of the phone; no accelerometer or RR samples.
        long now = System.currentTimeMillis();
        batcher.addHeartRateReading(70, 1, 90, now, "AA:BB:CC:DD:EE:34");
        batcher.addBatteryReading(80f, now + 60_000, "AA:BB:CC:DD:EE:34");
        Thread flush = new Thread(SensorBatcher.healthCheckTask);
        flush.start();
        flush.join(10_000);
        assertFalse(flush.isAlive());
        await(() -> posts("AABBCCDDEE34").size() == 1);
        assertEquals("[70]", posts("AABBCCDDEE34").get(0).get(0).get("hr").toString());
        assertFalse(posts("AABBCCDDEE34").get(0).get(0).has("btry"));
    }

    @Test
    public void aBatchThatWaitedOverThirtySecondsIsSentWithAWarning() throws Exception {
        SensorPollService.stop();
        Message message = new Message();
        message.setData("{}");
        message.setTs(System.currentTimeMillis());
        message.setWatchId("AABBCCDDEE35");
        ServerMessageJob job = new ServerMessageJob(new Messages().setMessages(Arrays.asList(message)));
        // The batch was made 31 s before its job runs, on the queue's worker thread.
        ReflectionHelpers.setField(job, "timestamp", System.currentTimeMillis() - 31_000);
        App.getInstance().enqueueHttpNetwork(job);
        await(() -> backend.stored("/raw_messages").size() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Slow Connection Warning", ShadowToast.getTextOfLatestToast());
    }
}
