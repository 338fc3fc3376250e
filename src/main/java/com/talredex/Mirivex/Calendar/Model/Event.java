package com.talredex.Mirivex.Calendar.Model;

import java.util.Date;

/**
 * One event of the events feed (Gson model). date and endDate are days ("yyyy-MM-dd"); eventTime and
 * eventendTime are "h:mm aa" texts; allday is "1" for an all-day event and "3" for one shown without a time;
 * a timeOverride longer than 2 characters replaces the time text. Two events are equal when their guids are.
 */
public class Event {

    private String guid;
    private String title;
    private String description;
    private String location;
    private String url;
    private String schoolName;
    private String categoryId;
    /**
     * RetrieveEvent's Gson parses these as "yyyy-MM-dd", so they carry a day and no time.
     */
    private Date date;
    private Date endDate;
    private String eventTime;
    private String eventendTime;
    private String utcTime;
    private String allday;
    private String timeOverride;

    public String getGuid() {
        return guid;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getLocation() {
        return location;
    }

    public String getUrl() {
        return url;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public Date getDate() {
        return date;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getEventTime() {
        return eventTime;
    }

    public String getEventendTime() {
        return eventendTime;
    }

    /** The start as an ISO-8601 UTC time, e.g. "2030-03-05T19:00:00Z". */
    public String getUTCTime() {
        return utcTime;
    }

    /**
     * Never null: a missing allday becomes "", so callers can compare it with "1" or "3" directly.
     */
    public String getAllday() {
        return allday == null ? "" : allday;
    }

    /**
     * Never null, so callers can test length() > 2 without a null check.
     */
    public String getEventTimeOverride() {
        return timeOverride == null ? "" : timeOverride;
    }

    @Override
    public boolean equals(Object other) {
        // Compares guids only. A null guid matches nothing.
        return other instanceof Event && guid != null && guid.equals(((Event) other).guid);
    }

    @Override
    public int hashCode() {
        // Matches equals: the same guid gives the same hash, and events without a guid all hash to
        // 0.
        return guid == null ? 0 : guid.hashCode();
    }
}
