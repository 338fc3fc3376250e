/*
 * Holds one news item as plain fields, filled by Gson through the no-argument constructor and
 * moved between components as a Parcelable. writeToParcel writes the eight strings and then the
 * attachment list, and the Parcel constructor reads them back in exactly that order. Attachments
 * are nested Parcelables: writeTypedList writes them and readTypedList rebuilds them through
 * Attachment.CREATOR. Of all the fields, only description can be changed after parsing.
 */
package com.talredex.Mirivex.NewsFeedParser.Model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One news or bulletin item of a feed (read by Gson): title, link, HTML description and short
 * description, publication date ("yyyy-MM-dd HH:mm"), category, unique id and attachments.
 */
public class NewsItem implements Parcelable {

    private String title;
    private String link;
    private String description;
    private String shortdescription;
    private String pubDate;
    private String category;
    private String iServGUID;
    private String imageURL;
    /**
     * Initialised here so that a new item starts with an empty list and the Parcel constructor has
     * a list for readTypedList to fill.
     */
    private List<Attachment> attachment = new ArrayList<>();

    /**
     * Leaves every field except attachment null until Gson fills them.
     */
    public NewsItem() {
    }

    /**
     * The read order must match writeToParcel exactly. Moving or adding one field on only one side
     * shifts every later value into the wrong field.
     */
    protected NewsItem(Parcel in) {
        title = in.readString();
        link = in.readString();
        description = in.readString();
        shortdescription = in.readString();
        pubDate = in.readString();
        category = in.readString();
        iServGUID = in.readString();
        imageURL = in.readString();
        // Attachments come last, as writeToParcel writes them, and are rebuilt one by one with
        // Attachment.CREATOR.
        in.readTypedList(attachment, Attachment.CREATOR);
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The only setter, so the description can be replaced after the feed is parsed.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public String getShortdescription() {
        return shortdescription;
    }

    public String getPubDate() {
        return pubDate;
    }

    public String getCategory() {
        return category;
    }

    public String getiServGUID() {
        return iServGUID;
    }

    public String getImageURL() {
        return imageURL;
    }

    /** True when the item has no text of its own, so its link or first attachment is shown instead. */
    public boolean isDescriptionEmpty() {
        // trim() makes a whitespace-only description such as " \n" count as empty too.
        return description == null || description.trim().isEmpty();
    }

    public List<Attachment> getAttachment() {
        return attachment;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(link);
        dest.writeString(description);
        dest.writeString(shortdescription);
        dest.writeString(pubDate);
        dest.writeString(category);
        dest.writeString(iServGUID);
        dest.writeString(imageURL);
        // Writes each attachment through its own writeToParcel, to be read back with
        // Attachment.CREATOR.
        dest.writeTypedList(attachment);
    }

    /**
     * Android uses this when unparcelling a NewsItem or an array of them.
     */
    public static final Creator<NewsItem> CREATOR = new Creator<NewsItem>() {
        @Override
        public NewsItem createFromParcel(Parcel in) {
            return new NewsItem(in);
        }

        @Override
        public NewsItem[] newArray(int size) {
            return new NewsItem[size];
        }
    };

    /** A file attached to an item: its name and address. */
    public static class Attachment implements Parcelable {

        private String name;
        private String url;

        /**
         * The only declared constructor reads name, then url, the same order that writeToParcel
         * writes.
         */
        protected Attachment(Parcel in) {
            name = in.readString();
            url = in.readString();
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(url);
        }

        /**
         * readTypedList in the outer class's Parcel constructor uses this to rebuild each
         * attachment.
         */
        public static final Creator<Attachment> CREATOR = new Creator<Attachment>() {
            @Override
            public Attachment createFromParcel(Parcel in) {
                return new Attachment(in);
            }

            @Override
            public Attachment[] newArray(int size) {
                return new Attachment[size];
            }
        };
    }
}
