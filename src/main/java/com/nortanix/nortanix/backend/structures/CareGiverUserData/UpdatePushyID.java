/*
 * Request body carrying only a registration id under the JSON key registration_id; it is set once
 * through the constructor and has no getter.
 */
package com.nortanix.nortanix.backend.structures.CareGiverUserData;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UpdatePushyID {

    @SerializedName("registration_id")
    @Expose
    protected String pushyRegistrationID;

    public UpdatePushyID(String pushyRegistrationID) {
        this.pushyRegistrationID = pushyRegistrationID;
    }
}
