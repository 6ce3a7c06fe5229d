/*
 * Checks how ActivityRecognitionService turns activity results into Preferences.lastActivityType,
 * which reads -1 while nothing has been stored. update() wraps the given probable activities in a
 * result and puts it into a start intent for the service. The first test starts the service with
 * it and polls, since that path handles the intent away from the test thread. The second calls
 * onHandleIntent directly, so each result's effect can be asserted straight after it.
 */
package com.nortanix.nortanix.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.nortanix.nortanix.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** J28: the activity updates Play services delivers to ActivityRecognitionService. */
@RunWith(RobolectricTestRunner.class)
public class ActivityRecognitionServiceTest {

    /** The intent Play services starts the service with: the result under its extra. */
    private static Intent update(DetectedActivity... probable) {
        // The result carries the current wall-clock and elapsed-realtime times, and the activities
        // in the order they were passed.
        ActivityRecognitionResult result = new ActivityRecognitionResult(Arrays.asList(probable),
                System.currentTimeMillis(), SystemClock.elapsedRealtime());
        // Placing the result under this extra key is what lets the service find it in the intent.
        return new Intent(RuntimeEnvironment.getApplication(), ActivityRecognitionService.class)
                .putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", result);
    }

    private static DetectedActivity activity(int type, int confidence) {
        return new DetectedActivity(type, confidence);
    }

    @Test
    public void confidentActivityIsStoredAsTheLastActivityType() throws Exception {
        // IN_VEHICLE at 80 against STILL at 20: the more probable activity is the one expected in
        // the preference.
        Robolectric.buildService(ActivityRecognitionService.class,
                update(activity(DetectedActivity.IN_VEHICLE, 80), activity(DetectedActivity.STILL, 20)))
                .create().startCommand(0, 1);
        // Polls up to 100 rounds of draining the main looper and sleeping 50 ms, about five
        // seconds, stopping once the value is no longer -1.
        for (int i = 0; i < 100 && Preferences.lastActivityType.get() == -1; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(DetectedActivity.IN_VEHICLE, (int) Preferences.lastActivityType.get());
    }

    @Test
    public void lowConfidenceAndTiltingAreIgnoredAndOnFootIsNarrowedToWalkingOrRunning() {
        ActivityRecognitionService service =
                Robolectric.buildService(ActivityRecognitionService.class).create().get();

        // STILL at 49 and WALKING at 40 both fall short, TILTING is ignored even at 100, and an
        // intent with no result stores nothing, so the value stays -1.
        service.onHandleIntent(update(activity(DetectedActivity.STILL, 49), activity(DetectedActivity.WALKING, 40)));
        service.onHandleIntent(update(activity(DetectedActivity.TILTING, 100)));
        service.onHandleIntent(new Intent());
        assertEquals(-1, (int) Preferences.lastActivityType.get());

        // STILL at 50 is stored, which puts the confidence threshold between 49 and 50.
        service.onHandleIntent(update(activity(DetectedActivity.STILL, 50)));
        assertEquals(DetectedActivity.STILL, (int) Preferences.lastActivityType.get());

        // ON_FOOT at 70 is replaced by the likelier of WALKING and RUNNING, here WALKING at 30
        // over RUNNING at 0.
        service.onHandleIntent(update(activity(DetectedActivity.ON_FOOT, 70),
                activity(DetectedActivity.WALKING, 30), activity(DetectedActivity.RUNNING, 0)));
        assertEquals(DetectedActivity.WALKING, (int) Preferences.lastActivityType.get());

        // With neither WALKING nor RUNNING in the result, ON_FOOT is stored unchanged.
        service.onHandleIntent(update(activity(DetectedActivity.ON_FOOT, 90), activity(DetectedActivity.STILL, 10)));
        assertEquals(DetectedActivity.ON_FOOT, (int) Preferences.lastActivityType.get());
    }
}
