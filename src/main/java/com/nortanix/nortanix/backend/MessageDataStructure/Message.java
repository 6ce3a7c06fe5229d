package com.nortanix.nortanix.backend.MessageDataStructure;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One raw data message of a watch. data is the JSON text SensorBatcher builds; the sample times
 * in it are offsets from ts. Serializable because it travels in a persisted ServerMessageJob.
 */
public class Message implements Serializable {

    @SerializedName("data")
    @Expose
    private String data;

    @SerializedName("ts")
    @Expose
    private long ts;

    @SerializedName("watch_id")
    @Expose
    private String watchId;

    @SerializedName("watch_version")
    @Expose
    private String watchVersion;

    public void setData(String data) {
        this.data = data;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public void setWatchId(String watchId) {
        this.watchId = watchId;
    }

    public void setWatchVersion(String watchVersion) {
        this.watchVersion = watchVersion;
    }
}
