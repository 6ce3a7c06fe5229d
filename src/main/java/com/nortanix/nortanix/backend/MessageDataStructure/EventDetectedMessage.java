/*
 * Nests one Event under the key event; with Gson's defaults, a null event is omitted from the
 * body.
 */
package com.nortanix.nortanix.backend.MessageDataStructure;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of sendEvent: {"event": {...}}.
 */
public class EventDetectedMessage {

    @SerializedName("event")
    @Expose
    private Event event;

    public void setEvent(Event event) {
        this.event = event;
    }
}
