package com.mirivex.groupchat.mvp.data;

/**
 * One comment on a message, as the group chat server gives it (CreatedOnTimeStamp in epoch
 * seconds; Photo the URL of a photo comment). IsModified "1" means edited, "2" removed: a removed
 * comment keeps what it said, and AliasComment is the line shown in its place.
 */
public class Comments extends JsonParcelable {

    /**
     * Gson fills the fields by name, and the names are the server's keys. Renaming one loses its
     * value both from the server and across a Parcel.
     */
    private String MessageCommentId;
    private String MessageId;
    private String UserId;
    private String FirstName;
    private String LastName;
    private String mPhoto;
    private String Comment;
    private String Photo;
    private String IsModified;
    private String AliasComment;
    private String CreatedOnTimeStamp;

    /**
     * Gson builds each comment through this empty constructor, then sets the fields.
     */
    public Comments() {
    }

    /**
     * Reads the comment back from the JSON that writeToParcel wrote.
     */
    public static final Creator<Comments> CREATOR = creator(Comments.class);

    public String getMessageCommentId() {
        return MessageCommentId;
    }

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

    public String getmPhoto() {
        return mPhoto;
    }

    public String getComment() {
        return Comment;
    }

    public String getPhoto() {
        return Photo;
    }

    public String getIsModified() {
        // Compare as a string: "1" edited, "2" removed. Any other value, null included, is
        // neither.
        return IsModified;
    }

    public String getAliasComment() {
        return AliasComment;
    }

    public String getCreatedOnTimeStamp() {
        return CreatedOnTimeStamp;
    }
}
