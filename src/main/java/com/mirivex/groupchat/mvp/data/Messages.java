package com.mirivex.groupchat.mvp.data;

import java.util.List;

/**
 * One message of a group, as the group chat server gives it (CreatedOnTimeStamp and ScheduleTime
 * in epoch seconds). It crosses a Parcel as its own JSON, so every field, the comments and the
 * poll options included, comes back as it was.
 * <ul>
 * <li>Flags are "0"/"1": IsMarkedImportant, IsScheduleOn, IsDirectMessage; IsModified "1" edited.</li>
 * <li>AttachmentTypeLabel "photo" (Photo), "mcq" (a poll: PollOptions, PollAnswerId = the reader's
 * vote), "location" (LocationName, Latitude, Longitude) or "attachment" (AttachmentName, AttachmentUrl).</li>
 * <li>MsgAdmin is the user a direct reply goes to.</li>
 * </ul>
 */
public class Messages extends JsonParcelable {

    /**
     * Field names are the server's JSON keys. Gson matches them by name, both in replies and
     * across a Parcel.
     */
    private String MessageId;
    private String GroupId;
    private String UserId;
    private String FirstName;
    private String LastName;
    private String mPhoto;
    private String Message;
    private String CreatedOnTimeStamp;
    /**
     * The flags are strings, so test with "1" and not as booleans. A missing flag is null.
     */
    private String IsMarkedImportant;
    private String IsScheduleOn;
    /**
     * Epoch seconds, as CreatedOnTimeStamp is: multiply by 1000 for Java milliseconds.
     */
    private String ScheduleTime;
    private String IsDirectMessage;
    private String IsModified;
    private String MsgAdmin;
    private String AttachmentTypeLabel;
    private String Photo;
    private String AttachmentName;
    private String AttachmentUrl;
    private String LocationName;
    /**
     * Latitude and Longitude are strings and must be parsed before use.
     */
    private String Latitude;
    private String Longitude;
    private List<PollOption> PollOptions;
    /**
     * Matches one OptionId of PollOptions when the reader has voted.
     */
    private String PollAnswerId;
    /**
     * Null until comments are fetched or set.
     */
    private List<Comments> grpmsgcomments;
    /**
     * A count of its own, kept apart from the size of grpmsgcomments.
     */
    private int grpmsgcommentstotal;
    private String EmojiId;
    private int TotalLikes;

    /** One answer of a poll, with the number of members who chose it. */
    public static class PollOption {
        private String OptionId;
        private String OptionText;
        private int Votes;

        public String getOptionId() {
            return OptionId;
        }

        public String getOptionText() {
            return OptionText;
        }

        public int getVotes() {
            return Votes;
        }
    }

    public Messages() {
    }

    /**
     * Rebuilt from its JSON, so the poll options and comments come back as well.
     */
    public static final Creator<Messages> CREATOR = creator(Messages.class);

    public String getMessageId() {
        return MessageId;
    }

    public String getGroupId() {
        return GroupId;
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

    public String getMessage() {
        return Message;
    }

    public String getCreatedOnTimeStamp() {
        return CreatedOnTimeStamp;
    }

    public String getIsMarkedImportant() {
        return IsMarkedImportant;
    }

    public String getIsScheduleOn() {
        return IsScheduleOn;
    }

    public String getScheduleTime() {
        return ScheduleTime;
    }

    public String getIsDirectMessage() {
        return IsDirectMessage;
    }

    public String getIsModified() {
        return IsModified;
    }

    public String getMsgAdmin() {
        return MsgAdmin;
    }

    public String getAttachmentTypeLabel() {
        return AttachmentTypeLabel;
    }

    public String getPhoto() {
        return Photo;
    }

    public String getAttachmentName() {
        return AttachmentName;
    }

    public String getAttachmentUrl() {
        return AttachmentUrl;
    }

    public String getLocationName() {
        return LocationName;
    }

    public String getLatitude() {
        return Latitude;
    }

    public String getLongitude() {
        return Longitude;
    }

    public List<PollOption> getPollOptions() {
        return PollOptions;
    }

    public String getPollAnswerId() {
        return PollAnswerId;
    }

    public List<Comments> getGrpmsgcomments() {
        return grpmsgcomments;
    }

    /**
     * The comments, their count, the emoji and the likes are the only fields with setters, so they
     * are the only ones changed on the client.
     */
    public void setGrpmsgcomments(List<Comments> grpmsgcomments) {
        this.grpmsgcomments = grpmsgcomments;
    }

    public int getGrpmsgcommentstotal() {
        return grpmsgcommentstotal;
    }

    public void setGrpmsgcommentstotal(int grpmsgcommentstotal) {
        this.grpmsgcommentstotal = grpmsgcommentstotal;
    }

    public String getEmojiId() {
        return EmojiId;
    }

    public void setEmojiId(String emojiId) {
        EmojiId = emojiId;
    }

    public int getTotalLikes() {
        return TotalLikes;
    }

    public void setTotalLikes(int totalLikes) {
        TotalLikes = totalLikes;
    }
}
