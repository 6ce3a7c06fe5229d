/*
 * Gson model of a watch alert. The constructor sets the watch id, and setters fill the time and
 * type before the event is wrapped and serialized under the JSON names shown.
 */
package com.nortanix.nortanix.backend.MessageDataStructure;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An alert detected on a watch, sent inside EventDetectedMessage.
 */
public class Event {

    @SerializedName("watch_id")
    @Expose
    private String watchId;

    /**
     * A primitive, so when setTs is never called it is written as 0 rather than left out.
     */
    @SerializedName("ts")
    @Expose
    private long ts;

    @SerializedName("type")
    @Expose
    private String type;

    public Event(String watchId) {
        this.watchId = watchId;
    }

    public void setWatchId(String watchId) {
        this.watchId = watchId;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public void setType(String type) {
        this.type = type;
    }
}
