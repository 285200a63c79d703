/*
 * Stand-in for the calendar server's client API (the calendar server is an outside product; this
 * is not its code).
 */
package com.sun.comclient.calendar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A point in time of a calendar component.
 */
public class DateTime {

    private final Date time;

    DateTime(Date time) {
        this.time = time;
    }

    public Date getTime() {
        return time;
    }

    /**
     * The iCalendar UTC form, e.g. 20250101T100000Z.
     */
    public String toString() {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(time);
    }
}
