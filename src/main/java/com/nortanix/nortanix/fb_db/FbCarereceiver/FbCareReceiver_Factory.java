/*
 * Dagger factory that creates each FbCareReceiver with its no-argument constructor and then runs
 * the members injector on it. Each get call therefore builds a new instance, which also replaces
 * the class's static timers.
 */
package com.nortanix.nortanix.fb_db.FbCarereceiver;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class FbCareReceiver_Factory implements Factory<FbCareReceiver>{
    private final MembersInjector<FbCareReceiver> fbCareReceiverMembersInjector;

    public FbCareReceiver_Factory(MembersInjector<FbCareReceiver> fbCareReceiverMembersInjector){
        this.fbCareReceiverMembersInjector = fbCareReceiverMembersInjector;
    }

    @Override
    public FbCareReceiver get() {
        return MembersInjectors.injectMembers(fbCareReceiverMembersInjector, new FbCareReceiver());
    }

    /**
     * Static helper that wraps the given injector in a new factory.
     */
    public static Factory<FbCareReceiver> create(MembersInjector<FbCareReceiver> fbCareReceiverMembersInjector)
    {
        return new FbCareReceiver_Factory(fbCareReceiverMembersInjector);
    }
}
