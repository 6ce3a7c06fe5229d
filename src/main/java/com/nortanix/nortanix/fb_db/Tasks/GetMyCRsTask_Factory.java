/*
 * Dagger factory that builds a new GetMyCRsTask on each get call, using the FbCareReceiver its
 * provider returns at that moment.
 */
package com.nortanix.nortanix.fb_db.Tasks;

import dagger.internal.Factory;

import com.nortanix.nortanix.fb_db.FbCarereceiver.FbCareReceiver;

import javax.inject.Provider;

public final class GetMyCRsTask_Factory implements Factory<GetMyCRsTask> {
    private final Provider<FbCareReceiver> careReceiverProvider;

    public GetMyCRsTask_Factory(Provider<FbCareReceiver> careReceiverProvider) {
        this.careReceiverProvider = careReceiverProvider;
    }

    @Override
    public GetMyCRsTask get() {
        return new GetMyCRsTask(careReceiverProvider.get());
    }

    /**
     * Wraps the provider without resolving it.
     */
    public static Factory<GetMyCRsTask> create(Provider<FbCareReceiver> careReceiverProvider) {
        return new GetMyCRsTask_Factory(careReceiverProvider);
    }
}
