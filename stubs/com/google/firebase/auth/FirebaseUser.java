// Stand-in for Firebase Auth's FirebaseUser (no registry serves Firebase). The uid is "uid" and the
// digits of the phone number; the id token is "fbstub." and the URL-safe Base64 (no padding) of
// uid|phoneNumber, which the backend stand-in reads the user from.
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;

public class FirebaseUser {
    private final String phoneNumber;

    FirebaseUser(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getUid() {
        return "uid" + phoneNumber.replaceAll("[^0-9]", "");
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        byte[] claims = (getUid() + "|" + phoneNumber).getBytes(StandardCharsets.UTF_8);
        String token = "fbstub." + Base64.encodeToString(claims, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        return Tasks.forResult(new GetTokenResult(token));
    }
}
