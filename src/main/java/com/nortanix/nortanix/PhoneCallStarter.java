/*
 * Places a phone call to the first profile's number. The constructor injects a Firebase tasker and
 * an AudioManager and switches audio to in-call mode. It then fetches the profiles, asks for call
 * permission, dials with ACTION_CALL and turns the speakerphone on one second later.
 */
package com.nortanix.nortanix;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;

import com.nortanix.nortanix.fb_db.Tasks.FBTasker;
import com.nortanix.nortanix.support.PermissionHelper;

public class PhoneCallStarter {
    FBTasker fbTasker;
    AudioManager audioManager;
    private String phoneNumber;

    @SuppressLint("MissingPermission")
    public PhoneCallStarter() {
        // Returns before injection, so both fields stay null and no call is made.
        if (App.loggedIn) return;

        App.getStaticAppComponent().inject(this);

        audioManager.setMode(AudioManager.MODE_IN_CALL);

        fbTasker.executeAllProfiles().addOnSuccessListener(list -> {
            // With an empty list no call is placed, but the audio mode set above stays
            // MODE_IN_CALL.
            if (!list.isEmpty()) {
                phoneNumber = list.get(0).getPhoneNumber();
                PermissionHelper.getInstance().requestCallPermissions(success -> {
                    if (success) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        callIntent.setData(Uri.parse("tel:" + phoneNumber));
                        App.getInstance().getApplicationContext().startActivity(callIntent);

                        // new Handler() binds to the current thread's looper, so this callback
                        // must run on a looper thread.
                        new Handler().postDelayed(() -> {
                            audioManager.setSpeakerphoneOn(true);
                        }, 1000);
                    }
                });
            }
        });
    }
}
