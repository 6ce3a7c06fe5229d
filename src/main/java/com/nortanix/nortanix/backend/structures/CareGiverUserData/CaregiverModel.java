/*
 * Maps a caregiver's id and time_zone from JSON into public fields; only the time zone has a
 * getter, and it stays a String.
 */
package com.nortanix.nortanix.backend.structures.CareGiverUserData;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CaregiverModel {

    @SerializedName("id")
    @Expose
    public String id;
    @SerializedName("time_zone")
    @Expose
    public String tz;

    public String getTz() {
        return tz;
    }

}
