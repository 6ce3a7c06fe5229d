/*
 * Shows a free-text form whose send button hands the message to an email app through an
 * ACTION_SEND intent. The intent is addressed to the address in the our_email resource, and its
 * subject is the package name plus a fixed version string. Empty input does nothing, and a toast
 * reports when no installed app can take the intent.
 */
package com.nortanix.nortanix.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.nortanix.nortanix.activities.basic.ToolbarActivity;
import com.nortanix.nortanix.box.R;

import me.pushy.sdk.util.PushyStringUtils;

public class ContactUsActivity extends ToolbarActivity {

    public static void launch(Context context) {
        Intent intent = new Intent(context, ContactUsActivity.class);
        context.startActivity(intent);
    }



    private Button sendButton;

    private EditText bodyInput;
    private String appVersionSubject;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        setTitle(R.string.contact_us);

        // The subject is built once in onCreate and reused for every send from this screen.
        appVersionSubject = getPackageName() + " 0.8.39";
        bodyInput = findViewById(R.id.body_message);
        sendButton = findViewById(R.id.send);
        sendButton.setOnClickListener(view -> {
            // Nothing is sent when the body is null or empty.
            if (!PushyStringUtils.stringIsNullOrEmpty(bodyInput.getText().toString())) {
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.our_email)});
                    intent.putExtra(Intent.EXTRA_SUBJECT, appVersionSubject);
                    intent.setType("plain/text");
                    intent.putExtra(Intent.EXTRA_TEXT, bodyInput.getText().toString());
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(ContactUsActivity.this, R.string.email_error,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

    }


    @Override
    protected void onPause() {
        super.onPause();

    }

}
