/*
 * Stand-in for the calendar server's client API (the calendar server is an outside product; this
 * is not its code).
 */
package com.sun.comclient.calendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An iCalendar (RFC 2445) component: the content lines between its BEGIN and END, nested
 * components included.
 */
abstract class Component {

    private static final Pattern DURATION =
        Pattern.compile("([+-])?P(?:(\\d+)W)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?");

    private final String name;
    private final List<String> lines = new ArrayList<>();

    /**
     * Reads the first component of this name in the iCalendar text.
     */
    Component(String name, String ical) throws ParseException {
        this.name = name;
        int depth = -1;
        for (String l : ical.replace("\r\n", "\n").replace("\n ", "").replace("\n\t", "").split("\n")) {
            if (depth < 0) {
                if (l.trim().equalsIgnoreCase("BEGIN:" + name)) {
                    depth = 0;
                }
                continue;
            }
            String u = l.trim().toUpperCase();
            if (depth == 0 && u.equals("END:" + name)) {
                return;
            }
            depth += u.startsWith("BEGIN:") ? 1 : u.startsWith("END:") ? -1 : 0;
            if (!l.trim().isEmpty()) {
                lines.add(l.trim());
            }
        }
        throw new ParseException("no complete " + name + " in the calendar text", 0);
    }

    /**
     * The iCalendar text of this component, in a VCALENDAR object.
     */
    public String toRFC2445() {
        StringBuilder b = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//calendar API stand-in//EN\r\n");
        b.append("BEGIN:").append(name).append("\r\n");
        for (String l : lines) {
            // lines longer than 75 characters are folded
            b.append(l, 0, Math.min(75, l.length())).append("\r\n");
            for (int i = 75; i < l.length(); i += 74) {
                b.append(' ').append(l, i, Math.min(l.length(), i + 74)).append("\r\n");
            }
        }
        return b.append("END:").append(name).append("\r\nEND:VCALENDAR\r\n").toString();
    }

    /**
     * The time of a property of this component (not of a nested one), or null when it has none.
     */
    DateTime getTime(String property) throws ParseException {
        String[] p = property(property);
        if (p == null) {
            return null;
        }
        String v = p[1];
        SimpleDateFormat f = new SimpleDateFormat(v.length() == 8 ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss");
        int tz = p[0].toUpperCase().indexOf(";TZID=");
        f.setTimeZone(v.endsWith("Z") ? TimeZone.getTimeZone("UTC")
            : tz >= 0 ? TimeZone.getTimeZone(p[0].substring(tz + 6).split(";")[0].replace("\"", "")) : TimeZone.getDefault());
        return new DateTime(f.parse(v));
    }

    /**
     * The end: DTEND, else DTSTART plus DURATION, else null.
     */
    DateTime getEnd() throws ParseException {
        DateTime end = getTime("DTEND");
        String[] d = property("DURATION");
        DateTime start = getTime("DTSTART");
        if (end != null || d == null || start == null) {
            return end;
        }
        Matcher m = DURATION.matcher(d[1]);
        if (!m.matches()) {
            throw new ParseException("bad DURATION " + d[1], 0);
        }
        long s = 0;
        long[] unit = {7 * 86400, 86400, 3600, 60, 1};
        for (int i = 0; i < unit.length; i++) {
            s += m.group(i + 2) == null ? 0 : Long.parseLong(m.group(i + 2)) * unit[i];
        }
        return new DateTime(new Date(start.getTime().getTime() + ("-".equals(m.group(1)) ? -s : s) * 1000));
    }

    /** Name with parameters, and value, of the first such property at the top level. */
    private String[] property(String pname) {
        int depth = 0;
        for (String l : lines) {
            String u = l.toUpperCase();
            if (u.startsWith("BEGIN:")) {
                depth++;
            } else if (u.startsWith("END:")) {
                depth--;
            } else if (depth == 0 && (u.startsWith(pname + ":") || u.startsWith(pname + ";"))) {
                boolean quoted = false;
                for (int i = 0; i < l.length(); i++) {
                    char c = l.charAt(i);
                    quoted ^= c == '"';
                    if (c == ':' && !quoted) {
                        return new String[] {l.substring(0, i), l.substring(i + 1)};
                    }
                }
            }
        }
        return null;
    }
}
