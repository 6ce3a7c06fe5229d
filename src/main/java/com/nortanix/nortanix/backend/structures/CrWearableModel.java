/*
 * Holds a Gson body carrying one wearable device id, serialized as device_id. The only constructor
 * takes the id, and the setter returns this for chaining.
 */
package com.nortanix.nortanix.backend.structures;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CrWearableModel
{
    @SerializedName("device_id")
    @Expose
    private String deviceId;

    public CrWearableModel(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public CrWearableModel setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }
}
