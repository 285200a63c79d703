/*
 * Stand-in for the calendar server's client API (the calendar server is an outside product; this
 * is not its code).
 */
package com.sun.comclient.calendar;

import java.text.ParseException;

/**
 * An event (VEVENT).
 */
public class VEvent extends Component {

    /**
     * Reads the first VEVENT of the iCalendar text.
     */
    public VEvent(String ical) throws ParseException {
        super("VEVENT", ical);
    }

    /**
     * DTEND, else DTSTART plus DURATION, else null.
     */
    public DateTime getEndTime() throws ParseException {
        return getEnd();
    }
}
