/*
 * A Serializable user record whose defaults come from values saved in Preferences: the constructor
 * seeds the phone-number list and the registration id from storage and leaves id, name and image
 * URL unset. Its JSON keys are camelCase, unlike the snake_case keys of the other structures.
 */
package com.nortanix.nortanix.backend.structures.UserDataStructure;

import com.nortanix.nortanix.util.Preferences;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class CRUser implements Serializable {

    @SerializedName("id")
    @Expose
    private String cgID;

    @SerializedName("phoneNums")
    @Expose
    private ArrayList<String> cgPhoneNums = new ArrayList<>();

    @SerializedName("registrationId")
    @Expose
    private String pushyRegistrationID;

    @SerializedName("name")
    @Expose
    private String cgName;

    @SerializedName("imageUrl")
    @Expose
    private String imageUrl;

    /**
     * Gson calls a no-argument constructor when one exists, so a parsed CRUser starts from these
     * stored values and each key present in the JSON then overwrites its field, phoneNums
     * replacing the whole list.
     */
    public CRUser() {
        cgPhoneNums.add(Preferences.PHONE_NUMBER.get());
        pushyRegistrationID = Preferences.REGISTRATION_ID.get();
        cgName = null;
        imageUrl = null;
    }

    public String getCgID() {
        return cgID;
    }

    public String getCgName() {
        return cgName;
    }

    public ArrayList<String> getCgPhoneNums() {
        return cgPhoneNums;
    }

    public String getPushyRegistrationID() {
        return pushyRegistrationID;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setCgID(String cgID) {
        this.cgID = cgID;
    }

    public void setCgName(String cgName) {
        this.cgName = cgName;
    }

    public void setCgPhoneNums(ArrayList<String> cgPhoneNums) {
        this.cgPhoneNums = cgPhoneNums;
    }

    public void setPushyRegistrationID(String pushyRegistrationID) {
        this.pushyRegistrationID = pushyRegistrationID;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
