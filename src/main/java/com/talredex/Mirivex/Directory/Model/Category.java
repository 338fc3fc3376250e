/*
 * Carries one directory tag name in a form that can travel in an intent, as the login screen does
 * with a list of categories. The parcel holds only that one string, so writeToParcel and
 * createFromParcel must keep writing and reading exactly one string.
 */
package com.talredex.Mirivex.Directory.Model;

import android.os.Parcel;
import android.os.Parcelable;

/** A category of the directory: one of the tags its contacts carry. */
public class Category implements Parcelable {

    private final String tagname;

    public Category(String tagname) {
        this.tagname = tagname;
    }

    public String getTagname() {
        return tagname;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tagname);
    }

    /**
     * Android rebuilds Category objects from a parcel through this field, which is why it must
     * stay public, static and named CREATOR.
     */
    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel source) {
            return new Category(source.readString());
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
