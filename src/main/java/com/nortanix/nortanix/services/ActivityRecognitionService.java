/*
 * Handles intents that carry activity-recognition results and turns a change of activity into a
 * tag. onHandleIntent passes each intent that holds a result to processActivityResult. That method
 * keeps the most probable activity only if its confidence is at least 50 and it is not tilting. It
 * narrows an on-foot result to walking or running through findWalkingOrRunning, then compares the
 * type with Preferences.lastActivityType, which persists between results. A changed type is
 * stored, mapped to a string resource by getActivityTag and put under "deviceEventName" in a JSON
 * object.
 */
package com.nortanix.nortanix.services;

import android.app.IntentService;
import android.content.Intent;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.box.R;
import com.nortanix.nortanix.util.Preferences;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives regular activity snapshots
 */
public class ActivityRecognitionService extends IntentService {

    private static final String TAG = "ActivityRecognitionService";

    /**
     * The name is passed to IntentService, which runs onHandleIntent on its own worker thread and
     * handles queued intents one at a time.
     */
    public ActivityRecognitionService() {
        super("ActivityRecognitionService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without an activity result are dropped here, so processActivityResult can assume
        // extractResult finds one.
        if (ActivityRecognitionResult.hasResult(intent)) {
            processActivityResult(intent);
        }
    }

    /**
     * Synchronized, so the read of Preferences.lastActivityType and the write that follows run as
     * one step for this service instance.
     */
    private synchronized void processActivityResult(Intent intent) {
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

        DetectedActivity mostProbableActivity = result.getMostProbableActivity();

        // Get the confidence % (probability)
        int confidence = mostProbableActivity.getConfidence();

        // Get the type. Types can be UNKNOWN, IN_VEHICLE, ON_BICYCLE, ON_FOOT, STILL,
        // TILTING, WALKING or RUNNING
        int activityType = mostProbableActivity.getType();

        // All activities this result reports as probable
        List<DetectedActivity> detectedActivities = result.getProbableActivities();

        /*
         * Ignore results below the confidence threshold and tilting results
         */
        if (confidence < 50) {
            return;
        }

        if ((activityType == DetectedActivity.TILTING)) {
            return;
        }

        // Narrow a generic on-foot result down to walking or running when possible
        if ((activityType == DetectedActivity.ON_FOOT)) {
            // The refined type is used only when a walking or running entry has nonzero
            // confidence; otherwise ON_FOOT stays and maps to the on-foot tag.
            DetectedActivity activity = findWalkingOrRunning(detectedActivities);
            if (activity != null) {
                activityType = activity.getType();
            }
        }
        // Only changes get through. For example, STILL followed by STILL stops the second result
        // here, while STILL followed by WALKING continues.
        if (activityType == Preferences.lastActivityType.get()) {
            return;
        }
        // The type is stored before the JSON is built, so a JSONException below still leaves it
        // recorded as the last activity.
        Preferences.lastActivityType.set(activityType);
        String activityText = getActivityTag(activityType);
        JSONObject deviceEvent = new JSONObject();
        try {
            deviceEvent.put("deviceEventName", activityText);
        } catch (JSONException e) {
            App.getInstance().logException(e);
        }

    }

    /**
     * Returns the last RUNNING or WALKING entry in list order with confidence above 0, or null if
     * there is none. If both types qualify, whichever comes later in the list wins.
     */
    private DetectedActivity findWalkingOrRunning(List<DetectedActivity> detectedActivities) {
        DetectedActivity result = null;
        for (DetectedActivity activity : detectedActivities) {
            if (activity.getType() == DetectedActivity.RUNNING || activity.getType() == DetectedActivity.WALKING) {
                if (activity.getConfidence() > 0) {
                    result = activity;
                }
            }
        }
        return result;
    }

    private String getActivityTag(int activityType) {
        String activityText;
        switch (activityType) {
            case DetectedActivity.IN_VEHICLE:
                activityText = getString(R.string.detected_activity_vehicle_tag);
                break;
            case DetectedActivity.ON_BICYCLE:
                activityText = getString(R.string.detected_activity_bicycle_tag);
                break;
            case DetectedActivity.ON_FOOT:
                activityText = getString(R.string.detected_activity_onfoot_tag);
                break;
            case DetectedActivity.RUNNING:
                activityText = getString(R.string.detected_activity_running_tag);
                break;
            case DetectedActivity.STILL:
                activityText = getString(R.string.detected_activity_still_tag);
                break;
            case DetectedActivity.TILTING:
                activityText = getString(R.string.detected_activity_tilting_tag);
                break;
            case DetectedActivity.WALKING:
                activityText = getString(R.string.detected_activity_walking_tag);
                break;
            case DetectedActivity.UNKNOWN:
                activityText = getString(R.string.detected_activity_unknown_tag);
                break;
            // Any type code not listed above gets the null tag.
            default:
                activityText = getString(R.string.detected_activity_null_tag);
                break;
        }
        return activityText;
    }

}
