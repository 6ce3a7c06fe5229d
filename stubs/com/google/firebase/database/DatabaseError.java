// Stand-in for Firebase Realtime Database's DatabaseError (no registry serves Firebase). The
// in-memory tree never cancels a read, so nothing here creates one.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}
