/*
 * Dagger factory for FbManager. Each get call asks all three providers for their helper and passes
 * the results to the constructor, building a new manager every time. Whether those helpers are
 * shared between managers depends on the providers.
 */
package com.nortanix.nortanix.fb_db;

import dagger.internal.Factory;

import com.nortanix.nortanix.fb_db.FbCaregivers.FbCaregiver;
import com.nortanix.nortanix.fb_db.FbCarereceiver.FbCareReceiver;
import com.nortanix.nortanix.fb_db.FbContacts.FbContacts;

import javax.inject.Provider;

public final class FbManager_Factory implements Factory<FbManager> {
    private final Provider<FbCareReceiver> careReceiversProvider;
    private final Provider<FbCaregiver> caregiverProvider;
    private final Provider<FbContacts> fbContactsProvider;

    public FbManager_Factory(Provider<FbCareReceiver> careReceiversProvider, Provider<FbCaregiver> caregiverProvider, Provider<FbContacts> fbContactsProvider)
    {
        this.careReceiversProvider = careReceiversProvider;
        this.caregiverProvider = caregiverProvider;
        this.fbContactsProvider = fbContactsProvider;
    }

    @Override
    public FbManager get() {
        // Provider order must match the constructor: care receiver, then caregiver, then contacts.
        return new FbManager(careReceiversProvider.get(), caregiverProvider.get(), fbContactsProvider.get());
    }

    /**
     * Static helper that wraps the three providers in a new factory without calling any of them.
     */
    public static Factory<FbManager> create(Provider<FbCareReceiver> careReceiversProvider, Provider<FbCaregiver> caregiverProvider, Provider<FbContacts> fbContactsProvider)
    {
        return new FbManager_Factory(careReceiversProvider, caregiverProvider, fbContactsProvider);
    }
}
