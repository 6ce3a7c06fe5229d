// Stand-in for Firebase Auth (no registry serves Firebase; a sign-in service gets a plain stand-in).
// The signed-in user is kept for the process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private static volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /**
     * Succeeds only when the credential carries the code sent for its verification id.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String phoneNumber = PhoneAuthProvider.verifiedPhoneNumber((PhoneAuthCredential) credential);
        if (phoneNumber == null) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The verification code is invalid."));
        }
        FirebaseUser user = new FirebaseUser(phoneNumber);
        currentUser = user;
        return Tasks.<AuthResult>forResult(() -> user);
    }
}
