/*
 * Flat body of a fall trigger: watch id, time and location as top-level JSON fields, each filled
 * by its setter before serialization.
 */
package com.nortanix.nortanix.backend.MessageDataStructure;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FallTriggerMessage {

    @SerializedName("watch_id")
    @Expose
    private String watchId;

    /**
     * A primitive, so it is written as 0 when unset; the null location is omitted under Gson's
     * defaults.
     */
    @SerializedName("ts")
    @Expose
    private long ts;

    @SerializedName("location")
    @Expose
    private String location;

    public void setWatchId(String watchId) {
        this.watchId = watchId;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
