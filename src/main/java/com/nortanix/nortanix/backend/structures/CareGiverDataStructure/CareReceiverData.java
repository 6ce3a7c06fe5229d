/*
 * Holds one care-receiver record as read from or written to JSON with Gson, each field bound to a
 * snake_case key through @SerializedName and reached through a plain getter and setter pair. Gson
 * reads and writes the fields themselves, so the JSON key follows the annotation and not the Java
 * field or accessor name; renaming carereceiverIds, for example, leaves the key care_receiver_ids
 * unchanged. Numbers and flags are boxed types, so a key missing from the JSON leaves them null
 * rather than zero or false, while both id lists start out empty. The class does no validation or
 * conversion of its own.
 */
package com.nortanix.nortanix.backend.structures.CareGiverDataStructure;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CareReceiverData {

    @SerializedName("image_url")
    @Expose
    private String imageUrl;
    @SerializedName("access_token")
    @Expose
    private String accessToken;
    /**
     * Kept as a number, unlike createdAt and updatedAt, which stay as the strings received and are
     * never parsed in this class.
     */
    @SerializedName("access_token_expires_at")
    @Expose
    private Long accessTokenExpiresAt;
    /**
     * Both id lists start as empty ArrayLists, so a record whose JSON lacks the key still returns
     * an empty list; an explicit JSON null, or null passed to a setter, replaces the list with
     * null. Elements are typed Object, so each element's type is whatever Gson picks for the JSON
     * value.
     */
    @SerializedName("care_receiver_ids")
    @Expose
    private List<Object> carereceiverIds = new ArrayList<Object>();
    @SerializedName("caregiver_ids")
    @Expose
    private List<Object> caregiverIds = new ArrayList<Object>();
    @SerializedName("created_at")
    @Expose
    private String createdAt;
    /**
     * Boxed Boolean: null when the key is absent, so unboxing it straight into an if condition
     * throws NullPointerException.
     */
    @SerializedName("is_caregiver")
    @Expose
    private Boolean isCaregiver;
    @SerializedName("last_message_received_at")
    @Expose
    private Long lastMessageReceivedAt;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("refresh_token")
    @Expose
    private String refreshToken;
    @SerializedName("registration_id")
    @Expose
    private String registrationId;
    @SerializedName("sami_id")
    @Expose
    private String samiId;
    /**
     * Held as an Integer here, while CaregiverModel reads the same key as a String; null when the
     * key is missing.
     */
    @SerializedName("time_zone")
    @Expose
    private Integer timeZone;
    @SerializedName("updated_at")
    @Expose
    private String updatedAt;

    /**
     * Read from the JSON key "_id".
     */
    @SerializedName("_id")
    @Expose
    private Id id;

    public Id getId() {
        return id;
    }

    public void setId(Id id) {
        this.id = id;
    }

    /**
     * @return The accessToken
     */
    public String getAccessToken() {
        return accessToken;
    }

    /**
     * @param accessToken The access_token
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * @return The accessTokenExpiresAt
     */
    public Long getAccessTokenExpiresAt() {
        return accessTokenExpiresAt;
    }

    /**
     * @param accessTokenExpiresAt The access_token_expires_at
     */
    public void setAccessTokenExpiresAt(Long accessTokenExpiresAt) {
        this.accessTokenExpiresAt = accessTokenExpiresAt;
    }

    /**
     * @return The carereceiverIds
     */
    public List<Object> getCareReceiverIds() {
        // Returns the held list itself, so adding to or removing from the result changes this
        // record.
        return carereceiverIds;
    }

    /**
     * @param carereceiverIds The care_receiver_ids
     */
    public void setCareReceiverIds(List<Object> carereceiverIds) {
        // Replaces the list reference outright; the caller's list is stored as given, so later
        // changes to it show through here.
        this.carereceiverIds = carereceiverIds;
    }

    /**
     * @return The caregiverIds
     */
    public List<Object> getCaregiverIds() {
        return caregiverIds;
    }

    /**
     * @param caregiverIds The caregiver_ids
     */
    public void setCaregiverIds(List<Object> caregiverIds) {
        this.caregiverIds = caregiverIds;
    }

    /**
     * @return The createdAt
     */
    public String getCreatedAt() {
        return createdAt;
    }

    /**
     * @param createdAt The created_at
     */
    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * @return The isCaregiver
     */
    public Boolean getIsCaregiver() {
        // May return null, in which case unboxing the result throws NullPointerException.
        return isCaregiver;
    }

    /**
     * @param isCaregiver The is_caregiver
     */
    public void setIsCaregiver(Boolean isCaregiver) {
        this.isCaregiver = isCaregiver;
    }

    /**
     * @return The lastMessageReceivedAt
     */
    public Long getLastMessageReceivedAt() {
        return lastMessageReceivedAt;
    }

    /**
     * @param lastMessageReceivedAt The last_message_received_at
     */
    public void setLastMessageReceivedAt(Long lastMessageReceivedAt) {
        this.lastMessageReceivedAt = lastMessageReceivedAt;
    }

    /**
     * @return The name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name The name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return The refreshToken
     */
    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * @param refreshToken The refresh_token
     */
    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    /**
     * @return The registrationId
     */
    public String getRegistrationId() {
        return registrationId;
    }

    /**
     * @param registrationId The registration_id
     */
    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    /**
     * @return The samiId
     */
    public String getSamiId() {
        return samiId;
    }

    /**
     * @param samiId The sami_id
     */
    public void setSamiId(String samiId) {
        this.samiId = samiId;
    }

    /**
     * @return The timeZone
     */
    public Integer getTimeZone() {
        return timeZone;
    }

    /**
     * @param timeZone The time_zone
     */
    public void setTimeZone(Integer timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * @return The updatedAt
     */
    public String getUpdatedAt() {
        return updatedAt;
    }

    /**
     * @param updatedAt The updated_at
     */
    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

}
