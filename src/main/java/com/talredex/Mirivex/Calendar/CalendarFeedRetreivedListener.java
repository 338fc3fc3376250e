package com.talredex.Mirivex.Calendar;

import com.talredex.Mirivex.Calendar.Model.Category;
import com.talredex.Mirivex.Calendar.Model.Event;
import com.talredex.Mirivex.Calendar.Model.EventMetadata;

import java.util.ArrayList;
import java.util.List;

/** Told on the main thread how a request of the events feed ended. */
public interface CalendarFeedRetreivedListener {

    /** The feed gave events: its settings, the events and the module's categories. */
    void onDataRetreived(EventMetadata eventMetadata, List<Event> eventList, ArrayList<Category> categories);

    /** The feed could not be had or read. */
    void onError(String errorMessage);

    /** The feed gave no events. */
    void onFeedEmpty();
}
