package com.nortanix.nortanix.fb_db.FbCarereceiver;

import a.a.b_2;
import a.a.c_2;
import a.a_2;

/**
 * Each get() builds a new FbCareReceiver, which replaces the static timers, then injects its
 * members.
 */
public final class FbCareReceiver_Factory implements b_2<FbCareReceiver>{
    private final a_2<FbCareReceiver> fbCareReceiverMembersInjector;

    public FbCareReceiver_Factory(a_2<FbCareReceiver> fbCareReceiverMembersInjector){
        this.fbCareReceiverMembersInjector = fbCareReceiverMembersInjector;
    }

    @Override
    public FbCareReceiver get() {
        return c_2.a(fbCareReceiverMembersInjector, new FbCareReceiver());
    }

    public static b_2<FbCareReceiver> create(a_2<FbCareReceiver> fbCareReceiverMembersInjector)
    {
        return new FbCareReceiver_Factory(fbCareReceiverMembersInjector);
    }
}
