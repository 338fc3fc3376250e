package com.talredex.Mirivex.District.Model;

/** One school of a district app, as the config feed lists it. */
public class School {

    private int SchoolID;
    private String DisplayName;

    /**
     * Kept as an int here; the preferences and feed parameter use its decimal string.
     */
    public int getSchoolID() {
        return SchoolID;
    }

    public String getDisplayName() {
        return DisplayName;
    }
}
