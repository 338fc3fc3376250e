package com.mirivex.groupchat.mvp.data;

import android.os.Parcel;

/**
 * A group the signed-in user belongs to: the same record as {@link Members}, under the name the
 * launcher and the message screens use.
 */
public class GroupMember extends Members {

    public GroupMember() {
    }

    public GroupMember(Parcel parcel) {
        super(parcel);
    }

    public static final Creator<GroupMember> CREATOR = new Creator<GroupMember>() {
        @Override
        public GroupMember createFromParcel(Parcel source) {
            return new GroupMember(source);
        }

        @Override
        public GroupMember[] newArray(int size) {
            return new GroupMember[size];
        }
    };
}
