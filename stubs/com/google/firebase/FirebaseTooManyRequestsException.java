// Stand-in for Firebase's FirebaseTooManyRequestsException (no registry serves Firebase).
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {
    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}
