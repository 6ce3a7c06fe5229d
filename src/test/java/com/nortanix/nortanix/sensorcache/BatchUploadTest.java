package com.nortanix.nortanix.sensorcache;

import static com.nortanix.nortanix.services.sensors.ble.BandPipelineTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nortanix.backendstub.BackendStubServer;
import com.nortanix.nortanix.App;
import com.nortanix.nortanix.TestBackend;
import com.nortanix.nortanix.config.AppInfo;
import com.nortanix.nortanix.jobs.ServerMessageJob;
import com.nortanix.nortanix.services.sensors.SensorPollService;
import com.nortanix.nortanix.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * J17: SensorPollService's timer flushes the batcher to raw_messages and sends the health check;
 * the rules of the flush (one-second rounds, the 250 cap, repeats) and the message-count quota.
 */
@RunWith(RobolectricTestRunner.class)
public class BatchUploadTest {
    BackendStubServer backend;
    SensorBatcher batcher;

    @Before
    public void signedIn() throws Exception {
        backend = TestBackend.start();
        Preferences.FIREBASE_TOKEN.set("fbstub." + Base64.getUrlEncoder().encodeToString("cr1|+15550001".getBytes()));
        assertTrue(App.backendAdapter.login(Preferences.FIREBASE_TOKEN.get()).execute().isSuccessful());
        batcher = App.getBackgroundTaskManager();
    }

    /** Each POST to raw_messages, as its messages' band data for one watch. */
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
        long now = System.currentTimeMillis();
        batcher.addHeartRateReading(70, 1, 90, now, "AA:BB:CC:DD:EE:31");
        batcher.addStepsReading(1200, now, "AA:BB:CC:DD:EE:31");
        await(() -> posts("AABBCCDDEE31").size() == 1);
        JsonObject data = posts("AABBCCDDEE31").get(0).get(0);
        assertEquals("[70]", data.get("hr").toString());
        assertEquals("[1200]", data.get("steps").toString());

        // Every tick takes 3 s off the three-minute countdown: the 60th tick sends the check.
        SensorPollService.stop();
        for (int i = 0; i < 60; i++) SensorBatcher.healthCheckTask.run();
        await(() -> backend.stored("/api/v1/gateway_hc").size() == 1);
        JsonObject check = JsonParser.parseString(backend.stored("/api/v1/gateway_hc").get(0)).getAsJsonObject();
        assertEquals(Preferences.gatewayIdPref.get(), check.get("gateway_id").getAsString());
        assertEquals(80, check.get("phone_battery_level").getAsInt());
        assertEquals(28, check.get("phone_battery_temperature").getAsInt());
    }

    @Test
    public void roundsOfOneSecondRepeatsTheCapAndTheQuota() throws Exception {
        SensorPollService.stop();
        long t = System.currentTimeMillis() - 300_000;
        String band = "AA:BB:CC:DD:EE:32";
        assertTrue(batcher.addHeartRateReading(70, 1, 90, t, band));
        assertFalse(batcher.addHeartRateReading(71, 1, 90, t, band));
        assertTrue(batcher.addBatteryReading(50, t, band));
        for (long offset : new long[]{0, 500, 1000, 1001, 2500}) {
            assertTrue(batcher.addSkinTempReading(1, 0, 0, t + offset, band));
        }
        SensorBatcher.healthCheckTask.run();
        await(() -> posts("AABBCCDDEE32").size() == 1);
        List<JsonObject> rounds = posts("AABBCCDDEE32").get(0);
        assertEquals(3, rounds.size());
        assertEquals("[0,500,1000]", rounds.get(0).get("accTimes").toString());
        assertEquals("[70]", rounds.get(0).get("hr").toString());
        assertEquals("[0]", rounds.get(1).get("accTimes").toString());
        assertEquals("[0]", rounds.get(2).get("accTimes").toString());
        assertFalse(rounds.get(1).has("hr"));
        // Once sent, the same time is taken again.
        assertTrue(batcher.addHeartRateReading(71, 1, 90, t, band));

        // A device stops at 250 messages a flush; the drain goes on with a job of its own.
        String busy = "AA:BB:CC:DD:EE:33";
        for (int i = 0; i < 251; i++) batcher.addSkinTempReading(0, 0, 1, t + i * 1001L, busy);
        SensorBatcher.healthCheckTask.run();
        await(() -> posts("AABBCCDDEE33").size() == 2);
        assertEquals(250, posts("AABBCCDDEE33").get(0).size());
        assertEquals(1, posts("AABBCCDDEE33").get(1).size());

        // The quota adds counts and keeps its first time; the daily count sends it and resets it.
        Preferences.quotaCount.set(5);
        Preferences.quotaTime.set(1000L);
        SensorBatcher.QuotaSnapshot before = SensorBatcher.takeQuota(new SensorBatcher.QuotaSnapshot(3, 2000));
        assertEquals(5, before.getCount());
        assertEquals(1000L, before.getTime());
        App.getInstance().enqueueNetwork(new ServerMessageJob("", null, System.currentTimeMillis(), AppInfo.AlertEvent.DAILY_MESSAGE_COUNT));
        String path = "/api/v1/message_count/" + Preferences.gatewayIdPref.get();
        await(() -> backend.stored(path).size() == 1);
        String query = backend.stored(path).get(0);
        assertTrue(query, query.contains("start_ts=1000") && query.contains("message_count=8"));
        assertEquals(0, (int) Preferences.quotaCount.get());
        assertEquals(0L, (long) Preferences.quotaTime.get());
    }
}
