package com.talredex.Mirivex.Config.Model;

import com.talredex.Mirivex.District.Model.School;

import java.util.ArrayList;
import java.util.List;

/** The config feed: the app's modules, its main screens, and its account state. */
public class Config {

    private String appType;
    /**
     * Gson leaves booleans absent from the feed false and strings null.
     */
    private boolean inActive;
    private String inactiveLink;
    private String inactiveText;
    private String gaAccountCode;
    private String primaryUI;
    private String secondaryUI;
    private boolean groupFlagOn;
    private String groupAppType;
    private boolean badgeIndicatorOn;
    private String instanceID;
    private boolean hasCategory;
    private Security security;
    private List<Module> modules;
    /** The schools of a district app. */
    private List<School> schools;
    /** The directory shows all its contacts at once, not only those searched for. */
    private boolean directoryVisible;
    /** The directory offers its Filters screen. */
    private boolean directoryFilterOn;
    /** The country dialling prefix put before a directory phone number that has none. */
    private String isd;

    /**
     * Absent lists and the Security come back empty, never null, so callers can loop without
     * checks. The empty object is new on each call, so changes to it are not kept.
     */
    public List<Module> getModules() {
        return modules == null ? new ArrayList<Module>() : modules;
    }

    public String getAppType() {
        // Unlike the other strings, appType is "" when absent, so it can be compared without a
        // null check.
        return appType == null ? "" : appType;
    }

    public boolean isInActive() {
        return inActive;
    }

    public String getInactiveLink() {
        return inactiveLink;
    }

    public String getInactiveText() {
        return inactiveText;
    }

    public String getGaAccountCode() {
        return gaAccountCode;
    }

    public String getPrimaryUI() {
        return primaryUI;
    }

    public String getSecondaryUI() {
        return secondaryUI;
    }

    public boolean isGroupFlagOn() {
        return groupFlagOn;
    }

    public String getGroupAppType() {
        return groupAppType;
    }

    public boolean isBadgeIndicatorOn() {
        return badgeIndicatorOn;
    }

    public String getInstanceID() {
        return instanceID;
    }

    public boolean hasCategory() {
        return hasCategory;
    }

    public List<School> getSchools() {
        return schools == null ? new ArrayList<School>() : schools;
    }

    public Security getSecurity() {
        // A fresh Security has every link and string null and every parameter list empty.
        return security == null ? new Security() : security;
    }

    public boolean isDirectoryVisible() {
        return directoryVisible;
    }

    public boolean isDirectoryFilterOn() {
        return directoryFilterOn;
    }

    /**
     * This can be null; no default is given.
     */
    public String getIsd() {
        return isd;
    }
}
