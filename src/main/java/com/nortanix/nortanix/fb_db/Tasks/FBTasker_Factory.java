/*
 * Dagger factory for FBTasker that takes both task dependencies from their providers on each get
 * call. create wraps the providers in a factory, and newFBTasker builds an FBTasker straight from
 * given instances.
 */
package com.nortanix.nortanix.fb_db.Tasks;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FBTasker_Factory implements Factory<FBTasker> {
    private final Provider<GetMyCRsTask> getMyCRsTaskProvider;
    private final Provider<GetProfilesTask> getProfilesTaskProvider;

    public FBTasker_Factory(
            Provider<GetMyCRsTask> getMyCRsTaskProvider,
            Provider<GetProfilesTask> getProfilesTaskProvider) {
        this.getMyCRsTaskProvider = getMyCRsTaskProvider;
        this.getProfilesTaskProvider = getProfilesTaskProvider;
    }

    @Override
    public FBTasker get() {
        return new FBTasker(getMyCRsTaskProvider.get(), getProfilesTaskProvider.get());
    }

    public static Factory<FBTasker> create(
            Provider<GetMyCRsTask> getMyCRsTaskProvider,
            Provider<GetProfilesTask> getProfilesTaskProvider) {
        return new FBTasker_Factory(getMyCRsTaskProvider, getProfilesTaskProvider);
    }

    /** Proxies {@link FBTasker#FBTasker(GetMyCRsTask, GetProfilesTask)}. */
    public static FBTasker newFBTasker(
            GetMyCRsTask getMyCRsTask, Object getProfilesTask) {
        // The second argument is cast at runtime, so passing anything other than a GetProfilesTask
        // throws ClassCastException here.
        return new FBTasker(getMyCRsTask, (GetProfilesTask) getProfilesTask);
    }
}
