/*
 * Wraps a User_ under the JSON key user, taken from the field name since it has no
 * @SerializedName, and fills it from stored preferences on construction.
 */
package com.nortanix.nortanix.backend.structures.UserDataStructure;

import com.nortanix.nortanix.util.Preferences;
import com.google.gson.annotations.Expose;

public class User {

    @Expose
    private User_ user = new User_();

    public User() {
        user.setAccessToken(Preferences.ACCESS_TOKEN.get());
        user.setRefreshToken(Preferences.REFRESH_TOKEN.get());
        user.setAccessTokenExpiresAt(Preferences.ACCESS_TOKEN_EXPIRES_AT.get());
        user.setRegistrationId(Preferences.REGISTRATION_ID.get());
        user.setTimeZone(Preferences.TIME_ZONE.get());
        user.setSamiId(Preferences.SAMI_ID.get());
        user.setName(Preferences.USER_NAME.get());
        // The flag is always false for objects built by this constructor, whatever the stored
        // preferences hold.
        user.setIsCareGiver(false);
    }

    public User_ getUser() {
        return user;
    }

    public void setUser(User_ user) {
        this.user = user;
    }
}
