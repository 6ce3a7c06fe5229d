/*
 * A persisted job that needs the network and sends one message to the backend, with the payload
 * chosen by messageType. The first two constructors carry a watch id and an event time; the second
 * has no location and uses priority 10. The Messages constructor sets type DATA and stamps the
 * creation time. onRun builds the request for the type, checks the watch id for event types, runs
 * the Retrofit call synchronously, reports failed responses through ServerErrorReporter and logs
 * slow round trips. Every instance uses the same group, so the queue runs them one at a time.
 */
package com.nortanix.nortanix.jobs;

import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import retrofit2.Response;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.nortanix.nortanix.App;
import com.nortanix.nortanix.backend.MessageDataStructure.EmergencyEvent;
import com.nortanix.nortanix.backend.MessageDataStructure.Event;
import com.nortanix.nortanix.backend.MessageDataStructure.EventDetectedMessage;
import com.nortanix.nortanix.backend.MessageDataStructure.EventEmergencyMessage;
import com.nortanix.nortanix.backend.MessageDataStructure.FallTriggerMessage;
import com.nortanix.nortanix.backend.MessageDataStructure.GatewayMessage;
import com.nortanix.nortanix.backend.MessageDataStructure.Messages;
import com.nortanix.nortanix.backend.MessageDataStructure.TriggerCheckMessage;
import com.nortanix.nortanix.box.R;
import com.nortanix.nortanix.config.AppInfo.AlertEvent;
import com.nortanix.nortanix.sensorcache.SensorBatcher;
import com.nortanix.nortanix.util.Preferences;
import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.Map;

public class ServerMessageJob extends Job {

    /**
     * Serves as both the log tag and the job group id, which puts every instance of this job in
     * one queue group.
     */
    private static String TAG = "b";
    private String watchId;
    private long timestamp;
    private String source= null;
    private String location;
    private Messages messages;
    /**
     * Selects the branch in onRun: DATA, HEALTH_CHECK and DAILY_MESSAGE_COUNT have their own
     * payloads, and any type without a case goes to the generic event send.
     */
    private AlertEvent messageType;

    public ServerMessageJob(int priority, String location, String source, String watchId, long time, AlertEvent messageType) {
        super(new Params(priority)
                .groupBy(TAG)
                .requireNetwork()
                .persist());

        this.location = location;
        this.source = source;
        this.timestamp = time;
        this.watchId = watchId;
        this.messageType = messageType;
    }

    /**
     * Leaves location null, so fall and emergency messages built from this job send no location.
     */
    public ServerMessageJob(String source,  String watchId, long time, AlertEvent messageType) {
        super(new Params(10)
                .groupBy(TAG)
                .requireNetwork()
                .persist());
        this.source = source;
        this.timestamp = time;
        this.watchId = watchId;
        this.messageType = messageType;
    }


    /**
     * Data jobs carry no watch id and skip the id check. The timestamp is the creation time, so
     * the age checks in onRun() measure how long the job waited.
     */
    public ServerMessageJob(Messages messages) {
        super(new Params(10)
                .groupBy(TAG)
                .requireNetwork()
                .persist());

        this.messages = messages;
        messageType = AlertEvent.DATA;
        this.timestamp = System.currentTimeMillis();
    }

    @Override
    public void onAdded() {
        Log.i(TAG, "::Job has been saved to disk");
    }

    /**
     * A watch id is valid when it has 12 characters, otherwise the
     * problem is reported to Crashlytics.
     */
    public boolean hasValidWatchId() {
        // Only a non-null id of exactly 12 characters passes. For example, null or an 11-character
        // id is logged with the gateway id, tag and type, and returns false.
        boolean watchIdIsValid = false;
        if(watchId != null && watchId.length()==12)
            watchIdIsValid=true;
        else {
            String s =
                    App.getInstance().getResources().getString(R.string.watch_id_crashlytics_tab)+watchId+" "
                            +App.getInstance().getResources().getString(R.string.gateway_id_crashlytics_tab)+ Preferences.gatewayId.getValue()+" "
                            +App.getInstance().getResources().getString(R.string.job_crashlytics_tab)+
                            TAG+" "+App.getInstance().getResources().getString(R.string.message_type_crashlytics_tab)+
                            messageType+" "+App.getInstance().getResources().getString(R.string.reason_crashlytics_tab)+
                            "WEARABLE_MAC_ADDRESS problem";

            Crashlytics.getInstance().core.logException(new Exception(s));
        }
        return watchIdIsValid;
    }

    /**
     * Runs the job and sends the message matching its type to the backend.
     * @throws Throwable in case of exception
     */
    @Override
    public void onRun() throws Throwable {

        Log.i(TAG, "::Job onRun() Called");

        // Every branch that does not return early assigns this from a synchronous execute() call.
        Response response = null;

        long currentTime = System.currentTimeMillis();
        // Computed as event time minus now, so it is normally negative, and the DATA case compares
        // its absolute value. Example: a job created 45 s ago gives -45000. Its absolute value is
        // above 30000 but below 600000, so a warning toast is shown and the data is still sent.
        long timeDiff = timestamp - currentTime;

        switch (messageType) {

            case FALL_TRIGGER:
                // Returning normally from onRun marks the job as finished, so an invalid id means
                // the message is neither sent nor retried.
                if(!hasValidWatchId())
                    return;
                FallTriggerMessage fallTriggerMessage = new FallTriggerMessage();
                fallTriggerMessage.setTs(timestamp);
                fallTriggerMessage.setLocation(location);
                fallTriggerMessage.setWatchId(watchId);
                response = App.backendAdapter.sendFallMessageToBackend().sendFallMessage(fallTriggerMessage).execute();
                break;

            case EMERGENCY:
                if(!hasValidWatchId())
                    return;
                EventEmergencyMessage emergencyMessage = new EventEmergencyMessage();
                EmergencyEvent emergencyEvent = new EmergencyEvent(watchId);
                // The backend event type is the enum's label, not its name.
                emergencyEvent.setType(messageType.label);
                emergencyEvent.setTs(timestamp);
                emergencyEvent.setSource(source);
                emergencyEvent.setLocation(location);
                emergencyMessage.setEvent(emergencyEvent);
                response = App.backendAdapter.getEventService().sendEvent(emergencyMessage).execute();
                break;

            case VERY_HIGH_HR:
                if(!hasValidWatchId())
                    return;
                response = App.backendAdapter.sendTriggerToBackend().sendHighHrMessage(
                        new TriggerCheckMessage(watchId).setTs(timestamp))
                        .execute();
                break;

            case STRESS_HR:
                if(!hasValidWatchId())
                    return;
                response = App.backendAdapter.sendTriggerToBackend().sendHrStressMessage(
                        new TriggerCheckMessage(watchId).setTs(timestamp))
                        .execute();
                break;

            case DATA:

                this.messages.getMessages().size();
                // Data that waited more than 600 s is dropped without being sent, and the job
                // still counts as finished.
                if(Math.abs(timeDiff) > 600 *1000)
                    /* Lets drop the old messages data */
                    return;

                if(Math.abs(timeDiff) > 30 *1000) {
                    // The job runs on a worker thread without a looper, so the toast is shown on
                    // the main thread.
                    App.getInstance().runOnMainThread(() -> Toast.makeText(App.getInstance(), "Slow Connection Warning", Toast.LENGTH_LONG).show());
                }

                // The whole batch goes in one request; the count added to the quota below is the
                // size of this same list.
                response = App.backendAdapter.getRawMessageService().sendRawMessages(this.messages.getMessages()).execute();
                // Messages that reached the backend count toward the daily message count.
                if (response.isSuccessful())
                    SensorBatcher.takeQuota(new SensorBatcher.QuotaSnapshot(this.messages.getMessages().size(), currentTime));
                break;

            case HEALTH_CHECK:
                // Health checks need no watch id, so they skip the id check.
                GatewayMessage gatewayMessage =  new GatewayMessage();
                gatewayMessage.setTs(timestamp);
                gatewayMessage.setGatewayId(Preferences.gatewayId.getValue());
                gatewayMessage.setApp_version("0.8.39");
                // Battery, Wi-Fi and connection readings are taken when the job runs, while the
                // timestamp is from when it was created.
                gatewayMessage.setPhoneBatteryLevel(App.getBatteryLevel());
                gatewayMessage.setPhoneBatteryTemperature(App.getBatteryTemperature());
                gatewayMessage.setWifiLevel(App.getWifiSignalLevel());
                gatewayMessage.setConnections(App.getConnectedBandCount());

                response = App.backendAdapter.sendMessageHealthCheckToBackend().sendGatewayMessage(gatewayMessage).execute();
                break;


            case DAILY_MESSAGE_COUNT:
            {
                // takeQuota is called with a zero count at the current time. The snapshot it
                // returns supplies start_ts and message_count, and endTime is the current time.
                SensorBatcher.QuotaSnapshot quota =
                        SensorBatcher.takeQuota(new SensorBatcher.QuotaSnapshot(0,currentTime));

                Map<String, String> map = new HashMap<>();
                //query parameters
                map.put("start_ts", String.valueOf(quota.getTime()));
                map.put("endTime",String.valueOf(currentTime));
                map.put("message_count", String.valueOf(quota.getCount()));
                response = App.backendAdapter.getEventService().sendDailyMessageCount(
                        Preferences.gatewayId.getValue(),
                        map
                ).execute();

                break;
            }
            default:
                // Any type without its own case is sent as a generic event labelled with
                // messageType.label, after the same watch id check.
                if(!hasValidWatchId())
                    return;

                EventDetectedMessage eventDetectedMessage = new EventDetectedMessage();
                Event event = new Event(watchId);
                event.setWatchId(watchId);
                event.setTs(timestamp);
                event.setType(messageType.label);
                eventDetectedMessage.setEvent(event);

                response = App.backendAdapter.getEventService().sendEvent(eventDetectedMessage).execute();
                break;
        }

        // report unsuccessful responses
        if(response == null || !response.isSuccessful()) {
            // A null response is reported with code 0, which is below 500 and so only logged.
            // Codes of 500 and above make reportServerError throw out of onRun().
            ServerErrorReporter.reportServerError(response == null ? 0 : response.code(), this.getClass().getSimpleName() + " " + messageType.name());
        }

        // raw() exposes the underlying OkHttp response, and its request-sent and response-received
        // times give the round-trip duration.
        long sentAt = response.raw().sentRequestAtMillis();
        long receivedAt = response.raw().receivedResponseAtMillis();

        Log.d(TAG, "<-- Response time ("+ (receivedAt - sentAt) +"ms)");

        // Round trips over 300 ms are logged with the watch id and raw body. Example: sent at 1000
        // and received at 1450 gives 450 ms, which is logged.
        if (receivedAt - sentAt > 300){
            String message = String.format("Slow query - rx=%s msec, tx=%s msec. MAC=%s %s", receivedAt, sentAt, watchId, response.raw().body());
            Log.d(TAG, message);
        }
    }

    /**
     * Called when job is cancelled
     */
    @Override
    protected void onCancel(int i, @Nullable Throwable throwable) {
        // report to crashlytics
        String
            s = App.getInstance().getResources().getString(R.string.watch_id_crashlytics_tab)+watchId+" "
                    +App.getInstance().getResources().getString(R.string.gateway_id_crashlytics_tab)+ Preferences.gatewayId.getValue()+" "
                    +App.getInstance().getResources().getString(R.string.job_crashlytics_tab)+
                    TAG+" "+App.getInstance().getResources().getString(R.string.message_type_crashlytics_tab)+
                    messageType+" "+App.getInstance().getResources().getString(R.string.reason_crashlytics_tab)+
                    "onCancel - too many retries";

                // Logged to Crashlytics as a non-fatal exception naming the watch id, gateway id,
                // tag and type, so dropped messages can be traced; the cancel reason and throwable
                // are not included.
                Crashlytics.getInstance().core.logException(new Exception(s));
    }

    /**
     * Every throwable is retried with exponential backoff from a 1000 ms base scaled by runCount;
     * no limit is set here, so the queue's own retry limit applies before onCancel.
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return RetryConstraint.createExponentialBackoff(runCount, 1000);
    }
}
