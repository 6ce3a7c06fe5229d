// Stand-in for Firebase Auth's FirebaseUser (no registry serves Firebase). The uid is "uid" and the
// digits of the phone number; the id token is "fbstub." and the URL-safe Base64 (no padding) of
// uid|phoneNumber, which the backend stand-in reads the user from. A forced refresh needs the network,
// as the real one does, and fails while the device has no connected network.
package com.google.firebase.auth;

import android.app.AppGlobals;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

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
        NetworkInfo network = ((ConnectivityManager) AppGlobals.getInitialApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (forceRefresh && (network == null || !network.isConnected())) {
            return Tasks.forException(new FirebaseException("A network error (such as timeout, interrupted connection or unreachable host) has occurred."));
        }
        byte[] claims = (getUid() + "|" + phoneNumber).getBytes(StandardCharsets.UTF_8);
        String token = "fbstub." + Base64.encodeToString(claims, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        return Tasks.forResult(new GetTokenResult(token));
    }
}
