/*
 * Declares Retrofit POSTs for a high heart-rate check and a heart-rate stress check. Both send and
 * receive a TriggerCheckMessage and differ only in path.
 */
package com.nortanix.nortanix.backend.interfaces;

import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.Call;

import com.nortanix.nortanix.backend.MessageDataStructure.TriggerCheckMessage;

public interface SendTriggerToBackend
{
    @POST("high_hr_check")
    Call<TriggerCheckMessage> sendHighHrMessage(@Body TriggerCheckMessage highHrTriggerMessage);

    @POST("hr_stress_check")
    Call<TriggerCheckMessage> sendHrStressMessage(@Body TriggerCheckMessage hrStressTriggerMessage);
}
