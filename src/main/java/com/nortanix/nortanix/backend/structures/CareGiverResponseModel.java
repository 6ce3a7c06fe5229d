/*
 * Holds the Gson body for linking a caregiver, serialized as firebase_user_id and request_id. The
 * constructors fill none, one or both fields, and the setters return this so calls can chain.
 */
package com.nortanix.nortanix.backend.structures;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CareGiverResponseModel
{
    @SerializedName("firebase_user_id")
    @Expose
    public String caregiver_firebase_id;

    @SerializedName("request_id")
    @Expose
    public String requestId;

    /**
     * The empty constructor leaves both fields null for the chained setters to fill.
     */
    public CareGiverResponseModel()
    {

    }
    public CareGiverResponseModel(String firebase_user_id)
    {
        this.caregiver_firebase_id = firebase_user_id;
    }

    public CareGiverResponseModel(String firebase_user_id, String requestId)
    {
        this.caregiver_firebase_id = firebase_user_id;
        this.requestId = requestId;
    }

    public CareGiverResponseModel setCaregiver_firebase_id(String caregiver_firebase_id) {
        this.caregiver_firebase_id = caregiver_firebase_id;
        return this;
    }

    public CareGiverResponseModel setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }
}
