package com.talredex.Mirivex.Calendar.Model;

import java.util.Date;

/** A day that has events, for the month grid (CalendarViewAdapter). */
public class DayEventCount {

    /**
     * Filled by Gson only; the class has no setter or constructor for it.
     */
    private Date date;

    public Date getDate() {
        return date;
    }
}
