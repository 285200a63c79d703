/*
 * Stand-in for the calendar server's client API (the calendar server is an outside product; this
 * is not its code).
 */
package com.sun.comclient.calendar;

import java.text.ParseException;

/**
 * A task (VTODO).
 */
public class VTodo extends Component {

    /**
     * Reads the first VTODO of the iCalendar text.
     */
    public VTodo(String ical) throws ParseException {
        super("VTODO", ical);
    }
}
