/*
 * Declares Retrofit POST endpoints for signing in with a Firebase token, linking a caregiver and
 * registering a wearable. Each returns a Call<Void>, so only the response status carries a result.
 */
package com.nortanix.nortanix.backend.interfaces;

import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.Call;

import com.nortanix.nortanix.backend.structures.CareGiverResponseModel;
import com.nortanix.nortanix.backend.structures.CrWearableModel;
import com.nortanix.nortanix.backend.structures.FirebaseTokenModel;

public interface AuthenticationOperations
{

    @POST("users/sign_in")
    Call<Void> login(@Body FirebaseTokenModel token);

    @POST("my/caregivers")
    Call<Void> connectWithCareGiver(@Body CareGiverResponseModel caregiver);

    @POST("care_receiver/wearables")
    Call<Void> updateWearable(@Body CrWearableModel wearable);
}
