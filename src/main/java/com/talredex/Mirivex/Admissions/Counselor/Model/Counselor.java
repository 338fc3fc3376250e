package com.talredex.Mirivex.Admissions.Counselor.Model;

/** A counselor of the counselor feed: name, photo thumbnail URL and id. */
public class Counselor {
    /**
     * Field names must match the feed's JSON keys, since Gson maps by name.
     */
    private String fullName;
    private String imgThumbnail;
    private String iServGUID;

    public String getFullName() {
        return fullName;
    }

    public String getImgThumbnail() {
        return imgThumbnail;
    }

    public String getIServGUID() {
        return iServGUID;
    }
}
