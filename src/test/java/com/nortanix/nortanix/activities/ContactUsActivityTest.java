/*
 * Checks ContactUsActivity's send button. With text typed, it starts an ACTION_SEND intent
 * carrying the support address, a subject of the package name plus the version name, and the typed
 * body. With the field empty, it starts nothing and shows nothing. When no app can take the
 * intent, it shows the email_error toast.
 */
package com.nortanix.nortanix.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.nortanix.nortanix.box.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactUsActivityTest {

    @Test
    public void sendPassesTheMessageToAMailApp() {
        Application app = RuntimeEnvironment.getApplication();
        ContactUsActivity activity = Robolectric.buildActivity(ContactUsActivity.class, new Intent(app, ContactUsActivity.class)).setup().get();
        ((EditText) activity.findViewById(R.id.body_message)).setText("The band does not charge.");
        activity.findViewById(R.id.send).performClick();
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[]{"support@nortanix.example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(app.getPackageName() + " 0.8.39", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("The band does not charge.", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void emptyMessageSendsNothingAndNoMailAppShowsToast() {
        Application app = RuntimeEnvironment.getApplication();
        ContactUsActivity activity = Robolectric.buildActivity(ContactUsActivity.class, new Intent(app, ContactUsActivity.class)).setup().get();
        activity.findViewById(R.id.send).performClick();
        // Neither an intent nor a toast appears, so the empty check happens before any send
        // attempt.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());

        // From here, startActivity throws ActivityNotFoundException when no activity resolves the
        // intent, as on a device without a mail app. The toast shows that the activity catches it.
        shadowOf(app).checkActivities(true);
        ((EditText) activity.findViewById(R.id.body_message)).setText("Hello");
        activity.findViewById(R.id.send).performClick();
        assertEquals(app.getString(R.string.email_error), ShadowToast.getTextOfLatestToast());
    }
}
