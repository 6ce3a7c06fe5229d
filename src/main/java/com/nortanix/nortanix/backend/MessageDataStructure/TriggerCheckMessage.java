package com.nortanix.nortanix.backend.MessageDataStructure;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body and reply of the high HR and HR stress checks. setTs returns this so calls can be chained.
 */
public class TriggerCheckMessage {

    @SerializedName("watch_id")
    @Expose
    private String watchId;

    @SerializedName("ts")
    @Expose
    private long ts;

    public TriggerCheckMessage(String watchId) {
        this.watchId = watchId;
    }

    public TriggerCheckMessage setTs(long ts) {
        this.ts = ts;
        return this;
    }
}
