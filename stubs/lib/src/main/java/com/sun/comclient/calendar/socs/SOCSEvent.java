/*
 * Stand-in for the calendar server's client API (the calendar server is an outside product; this
 * is not its code). It reads the calendar XML of a notification:
 *
 *   <?xml version="1.0"?>
 *   <calendar>                                     (any wrapping elements)
 *     <event>                                      (or vevent; todo or vtodo for a task)
 *       <uid>4711</uid>
 *       <dtstart>2025-01-01T10:00:00</dtstart>     (basic 20250101T100000 form too)
 *       <dtend tzid="Europe/Paris">20250101T110000</dtend>
 *       <summary>Team meeting</summary>
 *       <alarm><action>DISPLAY</action><trigger>-PT15M</trigger></alarm>
 *     </event>
 *   </calendar>
 *
 * An element with child elements is a component (a 'V' is put before its name when it has none),
 * any other element a property: its name, its attributes as parameters, its text as value. A
 * date-time with neither 'Z' nor tzid is read in the time zone given to parse and written in UTC.
 */
package com.sun.comclient.calendar.socs;

import com.sun.comclient.calendar.VEvent;

import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class SOCSEvent {

    private static final Pattern DATE_TIME =
        Pattern.compile("(\\d{4})-?(\\d{2})-?(\\d{2})T(\\d{2}):?(\\d{2}):?(\\d{2})(?:\\.\\d+)?(Z?)");

    /**
     * The first event of the calendar XML, or null when it has none.
     */
    public static VEvent parse(Reader in, TimeZone tz) throws Exception {
        String ical = toICal(in, tz, "VEVENT");
        return ical == null ? null : new VEvent(ical);
    }

    /** The iCalendar text of the first component of this name in the XML, or null. */
    static String toICal(Reader in, TimeZone tz, String name) throws Exception {
        Element e = find(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(in))
            .getDocumentElement(), name);
        if (e == null) {
            return null;
        }
        StringBuilder b = new StringBuilder();
        component(e, tz, b);
        return b.toString();
    }

    private static String componentName(Element e) {
        String n = e.getTagName().substring(e.getTagName().indexOf(':') + 1).toUpperCase();
        return n.startsWith("V") ? n : "V" + n;
    }

    private static boolean hasElements(Element e) {
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element) {
                return true;
            }
        }
        return false;
    }

    private static Element find(Element e, String name) {
        if (hasElements(e) && componentName(e).equals(name)) {
            return e;
        }
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            Element f = c instanceof Element ? find((Element) c, name) : null;
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    private static void component(Element e, TimeZone tz, StringBuilder b) {
        b.append("BEGIN:").append(componentName(e)).append("\r\n");
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (!(c instanceof Element)) {
                continue;
            }
            Element p = (Element) c;
            if (hasElements(p)) {
                component(p, tz, b);
                continue;
            }
            b.append(p.getTagName().substring(p.getTagName().indexOf(':') + 1).toUpperCase());
            NamedNodeMap attrs = p.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                String v = attrs.item(i).getNodeValue();
                b.append(';').append(attrs.item(i).getNodeName().toUpperCase()).append('=')
                    .append(v.matches(".*[:;,].*") ? '"' + v + '"' : v);
            }
            b.append(':').append(value(p.getTextContent().trim(), tz, attrs.getNamedItem("tzid") != null))
                .append("\r\n");
        }
        b.append("END:").append(componentName(e)).append("\r\n");
    }

    private static String value(String v, TimeZone tz, boolean zoned) {
        Matcher m = DATE_TIME.matcher(v);
        if (!m.matches()) {
            return v.replace("\r\n", "\\n").replace("\n", "\\n");
        }
        String basic = m.group(1) + m.group(2) + m.group(3) + "T" + m.group(4) + m.group(5) + m.group(6);
        if (!m.group(7).isEmpty() || zoned) {
            return basic + m.group(7);
        }
        try {
            SimpleDateFormat local = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
            local.setTimeZone(tz);
            SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            return utc.format(local.parse(basic));
        } catch (java.text.ParseException e) {
            return basic;
        }
    }
}
