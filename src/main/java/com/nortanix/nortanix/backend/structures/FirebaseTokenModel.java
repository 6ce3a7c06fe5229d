/*
 * Builds the sign-in body, which pairs a Firebase token with the device time zone and a project
 * id. The constructor sets both extra fields.
 */
package com.nortanix.nortanix.backend.structures;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.TimeZone;

public class FirebaseTokenModel
{
    @SerializedName("firebase_token_id")
    @Expose
    public String token_id;

    @SerializedName("time_zone")
    @Expose
    public String time_zone;

    @SerializedName("firebase_project_id")
    @Expose
    public String firebase_project_id;

    public FirebaseTokenModel(String token_id)
    {
        this.token_id = token_id;
        // The zone ID, such as Europe/Berlin, is read once when the object is built.
        this.time_zone = TimeZone.getDefault().getID();
        this.firebase_project_id = "YOUR_FIREBASE_PROJECT_ID";
    }
}
