/*
 * Profile record that FbCareReceiver writes to the database. The setters return the model, so
 * calls can be chained. Firebase maps the public getters to child keys, so isCaregiver is stored
 * as caregiver.
 */
package com.nortanix.nortanix.fb_db.FbCarereceiver;

public class ProfileModel {
    private boolean isCaregiver;
    private String phoneNumber;
    /**
     * Not set in the default profile FbCareReceiver creates, so there it is stored as 0.
     */
    private long birthday;
    private String id;

    public boolean isCaregiver() {
        return isCaregiver;
    }

    public ProfileModel setCaregiver(boolean caregiver) {
        isCaregiver = caregiver;
        return this;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public ProfileModel setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        return this;
    }

    public long getBirthday() {
        return birthday;
    }

    public ProfileModel setBirthday(long birthday) {
        this.birthday = birthday;
        return this;
    }

    public String getId() {
        return id;
    }

    public ProfileModel setId(String id) {
        this.id = id;
        return this;
    }
}
