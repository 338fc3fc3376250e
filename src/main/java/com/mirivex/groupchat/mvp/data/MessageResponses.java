/*
 * Carries four integer settings about message responses and direct messaging, and passes them
 * between Android components as a Parcelable. writeToParcel writes the four ints in a fixed
 * sequence and the protected Parcel constructor, reached through CREATOR, reads them back in that
 * same sequence.
 */
package com.mirivex.groupchat.mvp.data;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageResponses implements Parcelable {

    private int isResponseDirectReplyOn;
    private int isResponseCommentOn;
    private int isResponseMessageOn;
    /**
     * IsDirectMessagingOn is an int here while Members keeps a field of the same name as a String,
     * so copying a value between the two needs an explicit conversion.
     */
    private int IsDirectMessagingOn;

    public MessageResponses() {

    }

    /**
     * Protected, so code outside the package uses CREATOR unless it subclasses; the four reads
     * mirror writeToParcel's order.
     */
    protected MessageResponses(Parcel in) {
        isResponseDirectReplyOn = in.readInt();
        isResponseCommentOn = in.readInt();
        isResponseMessageOn = in.readInt();
        IsDirectMessagingOn = in.readInt();

    }

    public static final Creator<MessageResponses> CREATOR = new Creator<MessageResponses>() {
        @Override
        public MessageResponses createFromParcel(Parcel in) {
            return new MessageResponses(in);
        }

        @Override
        public MessageResponses[] newArray(int size) {
            return new MessageResponses[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(isResponseDirectReplyOn);
        parcel.writeInt(isResponseCommentOn);
        parcel.writeInt(isResponseMessageOn);
        parcel.writeInt(IsDirectMessagingOn);
    }


    public int getIsResponseDirectReplyOn() {
        return isResponseDirectReplyOn;
    }

    public void setIsResponseDirectReplyOn(int isResponseDirectReplyOn) {
        this.isResponseDirectReplyOn = isResponseDirectReplyOn;
    }

    public int getIsResponseCommentOn() {
        return isResponseCommentOn;
    }

    public void setIsResponseCommentOn(int isResponseCommentOn) {
        this.isResponseCommentOn = isResponseCommentOn;
    }

    public int getIsResponseMessageOn() {
        return isResponseMessageOn;
    }

    public void setIsResponseMessageOn(int isResponseMessageOn) {
        this.isResponseMessageOn = isResponseMessageOn;
    }

    public int getIsDirectMessagingOn() {
        return IsDirectMessagingOn;
    }

    public void setIsDirectMessagingOn(int isDirectMessagingOn) {
        IsDirectMessagingOn = isDirectMessagingOn;
    }
}
