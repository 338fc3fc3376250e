/*
 * Holds calendar fields as public integers next to a calendar and a time zone; callers read and
 * write the fields directly, and nothing checks or normalizes the values when they are set.
 */
package com.fendabex.pkard.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class PKDateComponents {
    public Calendar calendar;
    public TimeZone timeZone;

    public int era;
    public int year;
    public int quarter;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;
    public int nanosecond;
    public int weekday;
    public int weekdayOrdinal;
    public int weekOfMonth;
    public int weekOfYear;
    public int yearForWeekOfYear;

    public Date date() {return null;}
    public boolean isValidDate() {return false;}
    public boolean isLeapMonth() {return false;}
}
