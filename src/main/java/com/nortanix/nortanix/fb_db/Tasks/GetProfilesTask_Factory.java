package com.nortanix.nortanix.fb_db.Tasks;

import dagger.internal.Factory;

import com.nortanix.nortanix.fb_db.FbCaregivers.FbCaregiver;

import javax.inject.Provider;

/**
 * Builds a new GetProfilesTask on each get(), using a fresh FbCaregiver from the provider.
 */
public final class GetProfilesTask_Factory implements Factory<GetProfilesTask> {
    private final Provider<FbCaregiver> careReceiverProvider;

    public GetProfilesTask_Factory(Provider<FbCaregiver> careReceiverProvider) {
        this.careReceiverProvider = careReceiverProvider;
    }

    @Override
    public GetProfilesTask get() {
        return new GetProfilesTask(careReceiverProvider.get());
    }

    public static Factory<GetProfilesTask> create(Provider<FbCaregiver> careReceiverProvider) {
        return new GetProfilesTask_Factory(careReceiverProvider);
    }

    /** Proxies {@link GetProfilesTask#GetProfilesTask(FbCaregiver)}. */
    public static GetProfilesTask newGetProfilesTask(FbCaregiver careReceiver) {
        return new GetProfilesTask(careReceiver);
    }
}
