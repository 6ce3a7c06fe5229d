/*
 * Dagger factory for FbContacts. get builds a fresh instance on every call and runs the supplied
 * members injector on it, so field injection is done before the instance is returned.
 */
package com.nortanix.nortanix.fb_db.FbContacts;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class FbContacts_Factory implements Factory<FbContacts> {
    private final MembersInjector<FbContacts> fbContactsMembersInjector;

    public FbContacts_Factory(MembersInjector<FbContacts> fbContactsMembersInjector) {
        this.fbContactsMembersInjector = fbContactsMembersInjector;
    }

    @Override
    public FbContacts get() {
        return MembersInjectors.injectMembers(
                fbContactsMembersInjector, new FbContacts());
    }

    /**
     * Wraps the injector in a factory; nothing is built until get is called.
     */
    public static Factory<FbContacts> create(
            MembersInjector<FbContacts> fbContactsMembersInjector) {
        return new FbContacts_Factory(fbContactsMembersInjector);
    }
}
