package com.nortanix.nortanix.backend.MessageDataStructure;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The raw messages of one upload. Serializable because it travels in a persisted
 * ServerMessageJob. setMessages returns this so calls can be chained.
 */
public class Messages implements Serializable {

    private List<Message> messages = new ArrayList<>();

    public List<Message> getMessages() {
        return messages;
    }

    public Messages setMessages(List<Message> messages) {
        this.messages = messages;
        return this;
    }
}
