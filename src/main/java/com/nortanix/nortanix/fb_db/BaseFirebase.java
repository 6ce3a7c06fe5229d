/*
 * Base for database helpers: when constructed, each subclass gets a reference to its own top-level
 * node, named by getRoot.
 */
package com.nortanix.nortanix.fb_db;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public abstract class BaseFirebase {
    private final FirebaseDatabase firebaseDatabase;
    protected final DatabaseReference ref;

    public BaseFirebase() {
        firebaseDatabase = FirebaseDatabase.getInstance();
        // getRoot runs from this constructor before subclass fields are set, so implementations
        // must return a constant and not use instance state.
        ref = firebaseDatabase.getReference().child(getRoot());
    }

    public DatabaseReference getRef(){
        return ref;
    }

    public abstract String getRoot();
}
