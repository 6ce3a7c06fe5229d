/*
 * Turns detected health conditions into a local record plus a queued server alert. Each send
 * method first stores a coded reading for the key in the app's sensor batcher, with fall codes 0
 * to 2 and heart-rate codes 0 to 3. It then builds a ServerMessageJob tagged with the matching
 * AlertEvent and hands it to the app's HTTP alert queue. The heart-rate methods and clearFallState
 * also drop the key's suppressed entry in VitalsAnalyzer. Callers reach the single shared object
 * through getInstance.
 */
package com.nortanix.nortanix.analysis;

import android.util.Log;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.backend.LocationHelper;
import com.nortanix.nortanix.config.AppInfo;
import com.nortanix.nortanix.jobs.ServerMessageJob;

// Sends alerts to the server
// Keeps track of which alerts have been triggered

public class AlertDispatcher {
    private static AlertDispatcher instance;

    /**
     * Creates the shared object on the first call, and every later call returns that same object.
     */
    public static AlertDispatcher getInstance() {
        if (instance == null) {
            instance = new AlertDispatcher();
        }
        return instance;
    }

    public void sendFallTrigger(long timestamp, String key) {

        // Only the fall trigger job carries the gateway location for the key; the other jobs use
        // the constructor without location data.
        String additionalData = LocationHelper.getGatewayLocation(key);

        Log.d("LOCATION","Current location = "+ additionalData);
        App.getSensorBatcher().addFallReading(1, timestamp, key);

        Log.d("LOCATION", "Current location degrees = " + additionalData);

        Log.d("diagnoserAnalisis", "creating Job - trigger fall");
        ServerMessageJob smJob = new ServerMessageJob(11, additionalData, null, key, timestamp, AppInfo.AlertEvent.FALL_TRIGGER);
        App.getInstance().enqueueHttpAlerts(smJob);
    }

    /**
     * Unlike the heart-rate alerts, this does not clear the key's suppressed entry in
     * VitalsAnalyzer.
     */
    public void sendFallSuspicious(long timestamp, String key) {
        App.getSensorBatcher().addFallReading(2, timestamp, key);
        ServerMessageJob smJob = new ServerMessageJob(null, key, timestamp, AppInfo.AlertEvent.FALL_SUSPICIOUS_EVENT);
        App.getInstance().enqueueHttpAlerts(smJob);
    }

    /**
     * Records code 0 for the key and drops its suppressed entry, but queues no server job.
     */
    public void clearFallState(long timestamp, String key) {
        App.getSensorBatcher().addFallReading(0, timestamp, key);
        VitalsAnalyzer.clearSuppressed(key);
    }

    public void sendLowHrAlert(long timestamp, String key) {
        Log.d("diagnoserAnalisis", "running lowAbnormalHeartRate");
        App.getSensorBatcher().addAbnormalHrReading(0, timestamp, key);
        ServerMessageJob smJob = new ServerMessageJob(null, key, timestamp, AppInfo.AlertEvent.ABNORMAL_LOW_HR);
        App.getInstance().enqueueHttpAlerts(smJob);
        VitalsAnalyzer.clearSuppressed(key);
    }

    public void sendHrJumpAlert(long timestamp, String key) {
        App.getSensorBatcher().addAbnormalHrReading(1, timestamp, key);
        ServerMessageJob smJob = new ServerMessageJob(null, key, timestamp, AppInfo.AlertEvent.ABNORMAL_HR_JUMP);
        App.getInstance().enqueueHttpAlerts(smJob);
        VitalsAnalyzer.clearSuppressed(key);
    }

    public void sendStressAlert(long timestamp, String key) {
        App.getSensorBatcher().addAbnormalHrReading(2, timestamp, key);
        ServerMessageJob smJob = new ServerMessageJob(null, key, timestamp, AppInfo.AlertEvent.STRESS_HR);
        App.getInstance().enqueueHttpAlerts(smJob);
        VitalsAnalyzer.clearSuppressed(key);
    }

    public void sendVeryHighHrAlert(long timestamp, String key) {
        App.getSensorBatcher().addAbnormalHrReading(3, timestamp, key);
        ServerMessageJob smJob = new ServerMessageJob(null, key, timestamp, AppInfo.AlertEvent.VERY_HIGH_HR);
        App.getInstance().enqueueHttpAlerts(smJob);
        VitalsAnalyzer.clearSuppressed(key);
    }

}
