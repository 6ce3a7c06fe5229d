package com.nortanix.nortanix.fb_db.FbCaregivers;

import a.a.b_2;
import a.a.c_2;
import a.a_2;

/**
 * Each get() builds a new FbCaregiver and passes it through the members injector before returning
 * it.
 */
public final class FbCaregiver_Factory implements b_2<FbCaregiver> {
    private final a_2<FbCaregiver> fbCaregiverMembersInjector;

    public FbCaregiver_Factory(a_2<FbCaregiver> fbCaregiverMembersInjector){
        this.fbCaregiverMembersInjector = fbCaregiverMembersInjector;
    }

    @Override
    public FbCaregiver get() {
        return c_2.a(fbCaregiverMembersInjector, new FbCaregiver());
    }

    public static b_2<FbCaregiver> create(a_2<FbCaregiver> fbCaregiverMembersInjector)
    {
        return new FbCaregiver_Factory(fbCaregiverMembersInjector);
    }
}
