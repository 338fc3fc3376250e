/*
 * Gson builds a SubModuleData through its no-argument constructor, so each field initializer below
 * is the default for a key the feed leaves out. The counting methods scan the same subModules list
 * that getSubModules hands out, so they reflect any change a caller makes to that list. SubModule
 * implements Parcelable so that one row can be put into an Intent or Bundle; its Parcel
 * constructor and writeToParcel must keep the same field order.
 */
package com.talredex.Mirivex.SubModuleConfig.Model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talredex.Mirivex.XAthletics.Model.Campus;

import java.util.ArrayList;
import java.util.List;

/**
 * The sub-module config of a landing screen (JSON, read by SubModuleFeedParser): its rows, each
 * in the group "list", "social" or "topnav", and the campuses of a multi-campus module with the
 * current one (0 = none).
 */
public class SubModuleData {

    private static final String LIST_GROUP_ID = "list";
    private static final String SOCIAL_GROUP_ID = "social";

    /**
     * Starts empty rather than null, so countGroup and callers iterating getSubModules still work
     * when the feed has no rows.
     */
    private List<SubModule> subModules = new ArrayList<>();
    /**
     * Left null when the feed omits campuses; hasCampuses checks both null and empty.
     */
    private List<Campus> campuses;
    private int curCampus;

    public List<SubModule> getSubModules() {
        return subModules;
    }

    public int getSocialModuleSize() {
        return countGroup(SOCIAL_GROUP_ID);
    }

    public int getListModuleSize() {
        return countGroup(LIST_GROUP_ID);
    }

    /**
     * Counts rows whose group equals the given id exactly. Calling equals on the constant keeps a
     * row with a null group from throwing, and that row is not counted. Example: groups list,
     * social, list, topnav give 2 for list and 1 for social; the topnav row counts in neither.
     */
    private int countGroup(String group) {
        int count = 0;
        for (SubModule subModule : subModules) {
            if (group.equals(subModule.getGroup())) {
                count++;
            }
        }
        return count;
    }

    public boolean hasCampuses() {
        return campuses != null && !campuses.isEmpty();
    }

    public List<Campus> getCampusList() {
        return campuses;
    }

    public int getCurCampus() {
        return curCampus;
    }

    /** One row of a landing screen: what it shows and what its tap opens (a screen by code, a feed URL). */
    public static class SubModule implements Parcelable {
        private int subModuleID;
        private String title;
        private String param;
        private String feedURL;
        /**
         * These initializers are the defaults for a row built by the no-argument constructor: no
         * code identifier, the list group, enabled.
         */
        private String codeIdentifier = "";
        private String imageName;
        private String imageURL;
        private String group = LIST_GROUP_ID;
        private int codeSegmentID;
        private boolean isInitialCategory;
        private boolean skipDetails;
        private boolean external;
        private boolean enabled = true;

        public SubModule() {
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them. Parcel data carries no
         * names, so reordering or adding a field on one side only would shift every later value.
         */
        protected SubModule(Parcel in) {
            subModuleID = in.readInt();
            title = in.readString();
            param = in.readString();
            feedURL = in.readString();
            codeIdentifier = in.readString();
            imageName = in.readString();
            imageURL = in.readString();
            group = in.readString();
            codeSegmentID = in.readInt();
            // Booleans travel as one byte each, 1 for true and 0 for false.
            isInitialCategory = in.readByte() != 0;
            skipDetails = in.readByte() != 0;
            external = in.readByte() != 0;
            enabled = in.readByte() != 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(subModuleID);
            dest.writeString(title);
            dest.writeString(param);
            dest.writeString(feedURL);
            dest.writeString(codeIdentifier);
            dest.writeString(imageName);
            dest.writeString(imageURL);
            dest.writeString(group);
            dest.writeInt(codeSegmentID);
            dest.writeByte((byte) (isInitialCategory ? 1 : 0));
            dest.writeByte((byte) (skipDetails ? 1 : 0));
            dest.writeByte((byte) (external ? 1 : 0));
            dest.writeByte((byte) (enabled ? 1 : 0));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<SubModule> CREATOR = new Creator<SubModule>() {
            @Override
            public SubModule createFromParcel(Parcel in) {
                return new SubModule(in);
            }

            @Override
            public SubModule[] newArray(int size) {
                return new SubModule[size];
            }
        };

        public int getSubModuleID() {
            return subModuleID;
        }

        public String getTitle() {
            return title;
        }

        public String getParam() {
            return param;
        }

        public String getFeedURL() {
            return feedURL;
        }

        public String getCodeIdentifier() {
            return codeIdentifier;
        }

        public String getImageName() {
            return imageName;
        }

        public String getImageURL() {
            return imageURL;
        }

        public String getGroup() {
            return group;
        }

        public int getCodeSegmentID() {
            return codeSegmentID;
        }

        public boolean getIsInitialCategory() {
            return isInitialCategory;
        }

        public boolean isSkipDetails() {
            return skipDetails;
        }

        public boolean isExternal() {
            return external;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }
}
