/*
 * Dagger factory for GetProfilesTask. get builds a new task on each call with the FbCaregiver its
 * provider returns, and newGetProfilesTask builds one straight from a given caregiver.
 */
package com.nortanix.nortanix.fb_db.Tasks;

import dagger.internal.Factory;

import com.nortanix.nortanix.fb_db.FbCaregivers.FbCaregiver;

import javax.inject.Provider;

public final class GetProfilesTask_Factory implements Factory<GetProfilesTask> {
    private final Provider<FbCaregiver> caregiverProvider;

    public GetProfilesTask_Factory(Provider<FbCaregiver> caregiverProvider) {
        this.caregiverProvider = caregiverProvider;
    }

    @Override
    public GetProfilesTask get() {
        return new GetProfilesTask(caregiverProvider.get());
    }

    /**
     * Wraps the provider without resolving it; the provider is resolved on each get call.
     */
    public static Factory<GetProfilesTask> create(Provider<FbCaregiver> caregiverProvider) {
        return new GetProfilesTask_Factory(caregiverProvider);
    }

    /** Proxies {@link GetProfilesTask#GetProfilesTask(FbCaregiver)}. */
    public static GetProfilesTask newGetProfilesTask(FbCaregiver caregiver) {
        return new GetProfilesTask(caregiver);
    }
}
