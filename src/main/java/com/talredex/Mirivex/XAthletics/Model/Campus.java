package com.talredex.Mirivex.XAthletics.Model;

import android.os.Parcel;
import android.os.Parcelable;

/** A campus of a multi-campus module (sub-module config, athletics category feed); its id is a number, its name is shown in the campus chooser. */
public class Campus implements Parcelable {

    private String campusID;
    private String name;

    /**
     * Fields are read in the same order writeToParcel writes them. A field added to one must go at
     * the same position in the other.
     */
    protected Campus(Parcel in) {
        campusID = in.readString();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(campusID);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this public static CREATOR field to rebuild a Campus from a Parcel.
     */
    public static final Creator<Campus> CREATOR = new Creator<Campus>() {
        @Override
        public Campus createFromParcel(Parcel in) {
            return new Campus(in);
        }

        @Override
        public Campus[] newArray(int size) {
            return new Campus[size];
        }
    };

    public String getCampusID() {
        return campusID;
    }

    public String getName() {
        return name;
    }
}
