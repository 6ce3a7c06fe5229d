/*
 * Flat set of user fields with snake_case JSON keys, filled in by User's constructor and
 * serialized inside it. Unlike CareReceiverData, the numbers and the caregiver flag are
 * primitives, so a missing key reads as 0 or false instead of null, and the expiry and time zone
 * are ints rather than Long and Integer.
 */
package com.nortanix.nortanix.backend.structures.UserDataStructure;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class User_ {

    @SerializedName("sami_id")
    @Expose
    private String samiId;

    @SerializedName("access_token")
    @Expose
    private String accessToken;
    @SerializedName("refresh_token")
    @Expose
    private String refreshToken;
    /**
     * An int holds at most 2147483647, and Gson rejects a JSON number too large for an int when
     * reading this key, whereas CareReceiverData stores the same key as a Long.
     */
    @SerializedName("access_token_expires_at")
    @Expose
    private int accessTokenExpiresAt;
    @SerializedName("registration_id")
    @Expose
    private String registrationId;
    @SerializedName("time_zone")
    @Expose
    private int timeZone;
    @SerializedName("name")
    @Expose
    private String name;
    /**
     * A primitive boolean, so reading JSON without is_caregiver leaves it false and getIsCareGiver
     * never returns null.
     */
    @SerializedName("is_caregiver")
    @Expose
    private boolean isCareGiver;

    public String getSamiId() {
        return samiId;
    }

    public void setSamiId(String samiId) {
        this.samiId = samiId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public int getAccessTokenExpiresAt() {
        return accessTokenExpiresAt;
    }

    public void setAccessTokenExpiresAt(int accessTokenExpiresAt) {
        this.accessTokenExpiresAt = accessTokenExpiresAt;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public int getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(int timeZone) {
        this.timeZone = timeZone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getIsCareGiver() {
        return isCareGiver;
    }

    public void setIsCareGiver(boolean isCareGiver) {
        this.isCareGiver = isCareGiver;
    }
}
