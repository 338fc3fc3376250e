package com.mirivex.groupchat.utilities;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Dates of messages and comments, shown in the device's time zone. */
public class DateTimeUtils {

    /** A time stamp in epoch seconds as "May 1, 2024 10:02 AM" ("May 1, 10:02 AM" for a comment); "" when there is none. */
    public static String formatMessageDateTime(String timeStamp, boolean isComment) {
        if (TextUtils.isEmpty(timeStamp))
            return "";
        try {
            Date date = new Date(Long.parseLong(timeStamp.trim()) * 1000L);
            return new SimpleDateFormat(isComment ? "MMM d, h:mm a" : "MMM d, yyyy h:mm a", Locale.US).format(date);
        } catch (NumberFormatException e) {
            return timeStamp;
        }
    }
}
