/*
 * Same wrapper shape, but typed to EmergencyEvent, so source and location sit beside the inherited
 * watch_id, ts and type.
 */
package com.nortanix.nortanix.backend.MessageDataStructure;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the emergency sendEvent: {"event": {...}}.
 */
public class EventEmergencyMessage {

    @SerializedName("event")
    @Expose
    private EmergencyEvent event;

    public void setEvent(EmergencyEvent event) {
        this.event = event;
    }
}
