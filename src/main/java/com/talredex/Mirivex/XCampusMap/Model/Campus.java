/*
 * Holds one campus of the map feed with its map settings and its list of Building objects, and
 * parcels the whole tree by writing the buildings as a typed list. The reading constructor and
 * writeToParcel must keep the same field order, and the boolean travels as a byte, 1 for true. The
 * buildings list starts empty so that addToBuildings can append to a campus made with the no-arg
 * constructor. getBuildings hands out that same list, so any change made through it changes the
 * campus.
 */
package com.talredex.Mirivex.XCampusMap.Model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One campus of the map feed: its buildings, the map's zoom and centre point. The default campus
 * is the one the map opens on; its id is also the id of its centre-point building.
 */
public class Campus implements Parcelable {

    private String id;
    private String name;
    private boolean isDefault;
    private float zoomLevel;
    /** 0 keeps the centre-point building out of the building list. */
    private int centerPointVisible;
    private String centerLatitude;
    private String centerLongitude;
    private ArrayList<Building> buildings = new ArrayList<>();

    public Campus() {
    }

    protected Campus(Parcel in) {
        id = in.readString();
        name = in.readString();
        // Any non-zero byte reads as true, which matches the 1 written for true.
        isDefault = in.readByte() != 0;
        zoomLevel = in.readFloat();
        centerPointVisible = in.readInt();
        centerLatitude = in.readString();
        centerLongitude = in.readString();
        // createTypedArrayList rebuilds each building through Building.CREATOR, so it pairs only
        // with the writeTypedList call in writeToParcel.
        buildings = in.createTypedArrayList(Building.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        // Parcel has no boolean write here, so the flag is stored as the byte 1 or 0.
        dest.writeByte((byte) (isDefault ? 1 : 0));
        dest.writeFloat(zoomLevel);
        dest.writeInt(centerPointVisible);
        dest.writeString(centerLatitude);
        dest.writeString(centerLongitude);
        dest.writeTypedList(buildings);
    }

    @Override
    public int describeContents() {
        return 0;
    }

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

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public float getZoomLevel() {
        return zoomLevel;
    }

    public int getCenterPointVisible() {
        return centerPointVisible;
    }

    public String getCenterLatitude() {
        return centerLatitude;
    }

    public String getCenterLongitude() {
        return centerLongitude;
    }

    /**
     * The returned list is the campus's own list, not a copy.
     */
    public ArrayList<Building> getBuildings() {
        return buildings;
    }

    public void addToBuildings(Building building) {
        buildings.add(building);
    }
}
