package com.talredex.Mirivex.Config.Model;

/** One module of the config feed: a screen of the app, shown on the main screen. */
public class Module {

    /**
     * The id picks the module's screen; 15 is the directory.
     */
    private int id;
    private String displayName;
    private String primaryicon;
    private String secondaryicon;
    private long lastUpdated;
    /** How the module is guarded: "group", "private", "protected", "privateblackboard", or none. */
    private String security;
    /** The web address a module that shows a site opens (handed on as the "Link" extra). */
    private String link;

    public int getId() {
        return id;
    }

    /**
     * None of these strings has a default, so each can be null when the feed leaves it out.
     */
    public String getDisplayName() {
        return displayName;
    }

    public String getPrimaryicon() {
        return primaryicon;
    }

    public String getSecondaryicon() {
        return secondaryicon;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public String getSecurity() {
        return security;
    }

    public String getLink() {
        return link;
    }
}
