package com.nortanix.nortanix.backend.MessageDataStructure;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An emergency raised for a watch, with where it came from and where the watch is.
 */
public class EmergencyEvent extends Event {

    @SerializedName("source")
    @Expose
    private String source;

    @SerializedName("location")
    @Expose
    private String location;

    public EmergencyEvent(String watchId) {
        super(watchId);
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
