package com.talredex.Mirivex.Calendar.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * The events feed (Gson model): whether rows show their times, the number of pages, the
 * module's categories and the page's events.
 */
public class EventMetadata {

    private boolean showTime;
    /**
     * 0 when the feed omits it, so retreiveEvents then reports that no more pages follow.
     */
    private int totalPages;
    private ArrayList<Category> categories;
    private List<Event> events;

    public boolean isShowTime() {
        return showTime;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public ArrayList<Category> getCategories() {
        // A feed without the key gets a new empty list each call. It is not stored, so adding to
        // it changes nothing.
        return categories == null ? new ArrayList<Category>() : categories;
    }

    public List<Event> getEvents() {
        return events == null ? new ArrayList<Event>() : events;
    }
}
