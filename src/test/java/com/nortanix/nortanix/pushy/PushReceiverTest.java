/*
 * Sends broadcasts shaped like Pushy deliveries to the app's own package and checks which of them
 * the receiver logs under PUSHY_MESSAGE, and how a title maps to a PushType.
 */
package com.nortanix.nortanix.pushy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** J27: the Pushy broadcast ("pushy.me" with the payload's fields as extras). */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void push(String title, String message) {
        // setPackage limits delivery to this app's receivers.
        Intent intent = new Intent("pushy.me").setPackage(app.getPackageName())
                .putExtra("event_type", "request");
        // A null title or message leaves the extra out entirely, so the receiver sees the key
        // missing rather than a null value.
        if (title != null) {
            intent.putExtra("title", title);
        }
        if (message != null) {
            intent.putExtra("message", message);
        }
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushWithTitleAndMessageIsReadAndOneWithoutEitherIsDropped() {
        // Of the three pushes, only this one has both extras, so exactly one log line is expected.
        push("incoming_request", "Dana wants to be your caregiver");
        push("incoming_request", null);
        push(null, "no title");

        assertEquals(1, ShadowLog.getLogsForTag("PUSHY_MESSAGE").size());
        assertEquals("title = incoming_request message = Dana wants to be your caregiver",
                ShadowLog.getLogsForTag("PUSHY_MESSAGE").get(0).msg);
    }

    @Test
    public void pushTypeMatchesTitlesIgnoringCaseAndAnythingElseIsUnknown() {
        assertEquals(PushType.INCOMING_REQUEST, PushType.fromValue("incoming_request"));
        assertEquals(PushType.INCOMING_REQUEST, PushType.fromValue("Incoming_Request"));
        // Case is ignored but the separator is not: a space in place of the underscore gives
        // UNKNOWN. Null also gives UNKNOWN rather than throwing.
        assertEquals(PushType.UNKNOWN, PushType.fromValue("incoming request"));
        assertEquals(PushType.UNKNOWN, PushType.fromValue(null));
    }
}
