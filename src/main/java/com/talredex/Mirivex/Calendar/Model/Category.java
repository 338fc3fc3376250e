/*
 * Holds a category's id and name and lets them pass between screens in a Parcel. writeToParcel
 * writes the id and then the name, and createFromParcel reads them back in that same order, so the
 * two must change together.
 */
package com.talredex.Mirivex.Calendar.Model;

import android.os.Parcel;
import android.os.Parcelable;

/** An events category of the module (Gson model), handed to the categories screen as a parcel. */
public class Category implements Parcelable {

    private String id;
    private String name;

    public Category(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(name);
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            // Argument order matters: the first readString is the id, because the id was written
            // first.
            return new Category(in.readString(), in.readString());
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
