package com.mirivex.groupchat.utilities;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Dates of messages and comments, shown in the device's time zone. */
public class DateTimeUtils {

    /** A time stamp in epoch seconds as "May 1, 2024 10:02 AM" ("May 1, 10:02 AM" for a comment); "" when there is none. */
    public static String formatMessageDateTime(String timeStamp, boolean isComment) {
        if (TextUtils.isEmpty(timeStamp))
            return "";
        try {
            // Seconds to milliseconds, e.g. "1714557720" becomes 1714557720000.
            Date date = new Date(Long.parseLong(timeStamp.trim()) * 1000L);
            // Locale.US keeps month names and AM/PM in English on any device language. A new
            // format is made on each call, so none is shared between threads.
            return new SimpleDateFormat(isComment ? "MMM d, h:mm a" : "MMM d, yyyy h:mm a", Locale.US).format(date);
        } catch (NumberFormatException e) {
            // A value that isn't a number is shown as it came.
            return timeStamp;
        }
    }

    /** True when the scheduled time (epoch seconds) has come, so the message went out. */
    public static boolean isScheduledMessageSent(String scheduleTime) {
        // An empty or unreadable time counts as sent.
        return !isGreaterThanCurrentDate(scheduleTime);
    }

    /** True when the time (epoch seconds) is still to come; false for none. */
    public static boolean isGreaterThanCurrentDate(String time) {
        if (TextUtils.isEmpty(time))
            return false;
        try {
            return Long.parseLong(time.trim()) * 1000L > System.currentTimeMillis();
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** A time (epoch seconds) as "Today 10:02 AM", "Yesterday 10:02 AM" or "May 1, 2024 10:02 AM". */
    public static String formatToYesterdayOrToday(String time) {
        if (TextUtils.isEmpty(time))
            return "";
        try {
            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(Long.parseLong(time.trim()) * 1000L);
            // The time now; moved back one day for the "Yesterday" check.
            Calendar day = Calendar.getInstance();
            String clock = new SimpleDateFormat("h:mm a", Locale.US).format(date.getTime());
            if (sameDay(date, day))
                return "Today " + clock;
            // add rolls across month and year ends, e.g. Jan 1 becomes Dec 31 of the year before.
            day.add(Calendar.DATE, -1);
            if (sameDay(date, day))
                return "Yesterday " + clock;
            // Any time that is neither today nor yesterday, future ones included, gets the full
            // date.
            return formatMessageDateTime(time, false);
        } catch (NumberFormatException e) {
            return time;
        }
    }

    /**
     * Compares calendar days in the device's time zone, not 24-hour spans: 11:59 PM yesterday is
     * "Yesterday" even one minute later.
     */
    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
