/*
 * Mirrors the top level of the campus map feed: a MapFeed wraps one Buildings object, which holds
 * the map type, the pin setting and the campus list. Only Buildings is Parcelable, so it is the
 * part that can be handed between components. Its Parcel constructor reads defaultView,
 * pinsEnabled and the campuses in the order that writeToParcel writes them.
 */
package com.talredex.Mirivex.XCampusMap.Model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/** The campus map feed: {"buildings": {"defaultView", "pinsEnabled", "campus": [...]}}. */
public class MapFeed {

    /**
     * Starts as an empty Buildings, so getBuildings gives a usable object when the MapFeed was
     * built with the no-arg constructor and nothing replaced the field.
     */
    private Buildings buildings = new Buildings();

    public Buildings getBuildings() {
        return buildings;
    }

    public void setBuildings(Buildings buildings) {
        this.buildings = buildings;
    }

    /**
     * The campuses with the map's settings: defaultView is the map type ("map", "satellite",
     * "terrain" or "hybrid"); pinsEnabled pins every building, else only the default one.
     */
    public static class Buildings implements Parcelable {

        private String defaultView;
        private boolean pinsEnabled;
        /**
         * Starts empty, so a Buildings made with the no-arg constructor has an empty campus list
         * rather than null.
         */
        private ArrayList<Campus> campus = new ArrayList<>();

        public Buildings() {
        }

        protected Buildings(Parcel in) {
            defaultView = in.readString();
            pinsEnabled = in.readByte() != 0;
            // Each campus, and through it each building, is rebuilt by its own CREATOR. This pairs
            // with the writeTypedList call below.
            campus = in.createTypedArrayList(Campus.CREATOR);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(defaultView);
            dest.writeByte((byte) (pinsEnabled ? 1 : 0));
            dest.writeTypedList(campus);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Buildings> CREATOR = new Creator<Buildings>() {
            @Override
            public Buildings createFromParcel(Parcel in) {
                return new Buildings(in);
            }

            @Override
            public Buildings[] newArray(int size) {
                return new Buildings[size];
            }
        };

        public String getDefaultView() {
            return defaultView;
        }

        public boolean isPinsEnabled() {
            return pinsEnabled;
        }

        public ArrayList<Campus> getCampus() {
            return campus;
        }
    }
}
