/*
 * Declares Retrofit endpoints for the caregiver profile and the shared disease and medication
 * lists. The profile is read with GET and written with PUT on the same path, and both answer with
 * a CaregiverModel.
 */
package com.nortanix.nortanix.backend.interfaces;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.Call;

import com.nortanix.nortanix.backend.structures.CareGiverUserData.CaregiverModel;
import com.nortanix.nortanix.backend.structures.CareGiverUserData.UpdatePushyID;

import java.util.List;

public interface CGOperations {
    @GET("my/caregiver_profile")
    Call<CaregiverModel> fetchCG();

    @PUT("my/caregiver_profile")
    Call<CaregiverModel> updateCG(@Body UpdatePushyID pushyID);

    @GET("common/diseases")
    Call<List<String>> getDiseases();

    @GET("common/medications")
    Call<List<String>> getMedications();
}
