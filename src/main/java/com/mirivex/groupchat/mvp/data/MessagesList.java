package com.mirivex.groupchat.mvp.data;

import java.util.List;

/** A feed of group messages. */
public class MessagesList {

    /**
     * Null when the reply has no Messages key.
     */
    private List<Messages> Messages;

    public MessagesList() {
    }

    public List<Messages> getMessages() {
        return Messages;
    }
}
