package com.nortanix.nortanix.fb_db;

import a.a.b_2;

import com.nortanix.nortanix.fb_db.FbCaregivers.FbCaregiver;
import com.nortanix.nortanix.fb_db.FbCarereceiver.FbCareReceiver;
import com.nortanix.nortanix.fb_db.FbContacts.FbContacts;

import javax.a.a_2;

/**
 * Injection factory. Each get() asks all three providers and builds a new FbManager, so whether
 * the collaborators are shared depends on how the providers are scoped.
 */
public final class FbManager_Factory implements b_2<FbManager> {
    private final a_2<FbCareReceiver> careReceiversProvider;
    private final a_2<FbCaregiver> caregiverProvider;
    private final a_2<FbContacts> fbContactsProvider;

    public FbManager_Factory(a_2<FbCareReceiver> careReceiversProvider, a_2<FbCaregiver> caregiverProvider, a_2<FbContacts> fbContactsProvider)
    {
        this.careReceiversProvider = careReceiversProvider;
        this.caregiverProvider = caregiverProvider;
        this.fbContactsProvider = fbContactsProvider;
    }

    @Override
    public FbManager get() {
        return new FbManager(careReceiversProvider.get(), caregiverProvider.get(), fbContactsProvider.get());
    }

    /**
     * Static entry point for the injection graph; it only stores the providers.
     */
    public static b_2<FbManager> create(a_2<FbCareReceiver> careReceiversProvider, a_2<FbCaregiver> caregiverProvider, a_2<FbContacts> fbContactsProvider)
    {
        return new FbManager_Factory(careReceiversProvider, caregiverProvider, fbContactsProvider);
    }
}
