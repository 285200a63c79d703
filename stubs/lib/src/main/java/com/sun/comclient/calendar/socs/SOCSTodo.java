/*
 * Stand-in for the calendar server's client API (the calendar server is an outside product; this
 * is not its code). The calendar XML is described in SOCSEvent.
 */
package com.sun.comclient.calendar.socs;

import com.sun.comclient.calendar.VTodo;

import java.io.Reader;
import java.util.TimeZone;

public class SOCSTodo {

    /**
     * The first task of the calendar XML, or null when it has none.
     */
    public static VTodo parse(Reader in, TimeZone tz) throws Exception {
        String ical = SOCSEvent.toICal(in, tz, "VTODO");
        return ical == null ? null : new VTodo(ical);
    }
}
