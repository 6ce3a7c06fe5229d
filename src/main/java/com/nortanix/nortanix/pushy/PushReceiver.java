/*
 * Receives push broadcasts and reads the title, message and event-type extras, using keys taken
 * from string resources. It logs the title and message, then maps the title to a PushType through
 * a case-insensitive lookup.
 */
package com.nortanix.nortanix.pushy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.box.R;

/**
 * PushReceiver is an {@link BroadcastReceiver} that is used to receive
 * push notifications.
 */


public class PushReceiver extends BroadcastReceiver {
    /**
     * Read from the App instance when the receiver is constructed, so App must already exist at
     * that point.
     */
    private Resources resources = App.getInstance().getResources();
    @Override
    public void onReceive(Context context, Intent intent) {
        String titleKey = resources.getString(R.string.title_key);
        String messageKey = resources.getString(R.string.message_key);
        if (intent == null)
            return;

        // Both the title and the message must be present to go on; the event-type extra may still
        // be null.
        if (intent.getStringExtra(titleKey) == null
                || intent.getStringExtra(messageKey) == null)
            return;

        String title = intent.getStringExtra(titleKey);
        String textMessage = intent.getStringExtra(messageKey);
        String event = intent.getStringExtra(resources.getString(R.string.event_type_key));


        Log.d("PUSHY_MESSAGE", "title = " + title + " message = " + textMessage);
        // For example, a title of "Incoming_Request" maps to INCOMING_REQUEST, and any unmatched
        // title maps to UNKNOWN.
        switch (PushType.fromValue(title)){
            case INCOMING_REQUEST:
                break;
        }
    }
}
