/*
 * Dagger factory that builds each FbCaregiver with its no-argument constructor and then applies
 * the members injector, giving a new instance on every get call.
 */
package com.nortanix.nortanix.fb_db.FbCaregivers;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class FbCaregiver_Factory implements Factory<FbCaregiver> {
    private final MembersInjector<FbCaregiver> fbCaregiverMembersInjector;

    public FbCaregiver_Factory(MembersInjector<FbCaregiver> fbCaregiverMembersInjector){
        this.fbCaregiverMembersInjector = fbCaregiverMembersInjector;
    }

    @Override
    public FbCaregiver get() {
        return MembersInjectors.injectMembers(fbCaregiverMembersInjector, new FbCaregiver());
    }

    /**
     * Static helper that wraps the given injector in a new factory.
     */
    public static Factory<FbCaregiver> create(MembersInjector<FbCaregiver> fbCaregiverMembersInjector)
    {
        return new FbCaregiver_Factory(fbCaregiverMembersInjector);
    }
}
