package com.mirivex.groupchat.mvp.data;

/** One message of a group, as the group messages feed gives it; CreatedOnTimeStamp is in epoch seconds. */
public class Messages {

    private String MessageId;
    private String UserId;
    private String FirstName;
    private String LastName;
    private String Message;
    private String CreatedOnTimeStamp;

    public String getMessageId() {
        return MessageId;
    }

    public String getUserId() {
        return UserId;
    }

    public String getFirstName() {
        return FirstName;
    }

    public String getLastName() {
        return LastName;
    }

    public String getMessage() {
        return Message;
    }

    public String getCreatedOnTimeStamp() {
        return CreatedOnTimeStamp;
    }
}
