/*
 * Holds one building from the campus map feed, coordinates included, as strings and carries it
 * between Android components as a Parcelable. The Parcel constructor reads the fields in the exact
 * order that writeToParcel writes them. Parcel uses CREATOR to rebuild one building or an array of
 * them. compareTo orders buildings by name without regard to case, and as a ListItem a building
 * can share a list with other ListItem rows such as section headers.
 */
package com.talredex.Mirivex.XCampusMap.Model;

import android.os.Parcel;
import android.os.Parcelable;

import com.mirivex.groupchat.mvp.data.ListItem;

/** One building of a campus, as the map feed gives it; buildings sort by name. */
public class Building implements Parcelable, ListItem, Comparable<Building> {

    private String id;
    private String name;
    private String latitude;
    private String longitude;
    private String imageURL;
    private String address1;
    private String address2;
    private String city;
    private String state;
    private String zip;
    private String phone;
    /** HTML. */
    private String description;

    public Building() {
    }

    /**
     * Parcel values carry no names. Adding, removing or reordering a field here needs the same
     * change in writeToParcel, or every later field is read into the wrong one.
     */
    protected Building(Parcel in) {
        id = in.readString();
        name = in.readString();
        latitude = in.readString();
        longitude = in.readString();
        imageURL = in.readString();
        address1 = in.readString();
        address2 = in.readString();
        city = in.readString();
        state = in.readString();
        zip = in.readString();
        phone = in.readString();
        description = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(latitude);
        dest.writeString(longitude);
        dest.writeString(imageURL);
        dest.writeString(address1);
        dest.writeString(address2);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(zip);
        dest.writeString(phone);
        dest.writeString(description);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Building> CREATOR = new Creator<Building>() {
        @Override
        public Building createFromParcel(Parcel in) {
            return new Building(in);
        }

        @Override
        public Building[] newArray(int size) {
            return new Building[size];
        }
    };

    @Override
    public int compareTo(Building other) {
        // Ignoring case puts "alpha Hall" before "Beta Hall", while a plain compareTo would put
        // "Beta Hall" first because upper-case letters sort below lower-case ones. Both names must
        // be non-null.
        return name.compareToIgnoreCase(other.name);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getZip() {
        return zip;
    }

    public String getPhone() {
        return phone;
    }

    public String getDescription() {
        return description;
    }
}
