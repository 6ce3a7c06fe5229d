package com.nortanix.nortanix.fb_db;

import com.google.firebase.a.d_2;
import com.google.firebase.a.f_2;

/**
 * getRoot is called from this constructor, before subclass fields are initialised, so
 * implementations must return a constant.
 */
public abstract class BaseFirebase {
    private final f_2 firebaseDatabase;
    protected final d_2 ref;

    public BaseFirebase() {
        firebaseDatabase = f_2.a();
        ref = firebaseDatabase.b().a(getRoot());
    }

    public d_2 getRef(){
        return ref;
    }

    public abstract String getRoot();
}
