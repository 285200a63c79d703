/*
 * Holds a list of ConferenceEventTuple objects and converts between it and conference-event text:
 * the String constructor parses text into tuples, addTuple appends, and toString writes them all
 * back out. Parsing and escaping go through the Xml helpers. getTuples hands out the internal list
 * itself, so changes made through it show up in toString.
 */
package com.sun.im.service;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Writes and reads the participant events of a conference as text:
 * {@code <conference-event><tuple destination="..." status="..."/>...</conference-event>}.
 */
public class ConferenceEventHelper {

    private ArrayList _tuples = new ArrayList();

    public ConferenceEventHelper() {
    }

    /**
     * @throws Exception if the text is not a conference event document
     */
    public ConferenceEventHelper(String event) throws Exception {
        // Xml.parse may throw on malformed text; a well-formed document with any other root is
        // refused as well.
        Element root = Xml.parse(event);
        if (!"conference-event".equals(root.getLocalName())) {
            throw new CollaborationException("Not a conference event: " + root.getLocalName());
        }
        // Only tuple children are read, and a missing attribute becomes null rather than an empty
        // string, so toString leaves it out again; for example, <tuple status="joined"/> gives
        // destination null and status joined.
        for (Iterator i = Xml.children(root, "tuple").iterator(); i.hasNext();) {
            Element t = (Element) i.next();
            ConferenceEventTuple tuple = new ConferenceEventTuple(
                    t.hasAttribute("destination") ? t.getAttribute("destination") : null);
            tuple.status = t.hasAttribute("status") ? t.getAttribute("status") : null;
            _tuples.add(tuple);
        }
    }

    public void addTuple(ConferenceEventTuple tuple) {
        _tuples.add(tuple);
    }

    /**
     * Returns the ConferenceEventTuples, as an ArrayList.
     */
    public List getTuples() {
        return _tuples;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("<conference-event>");
        for (Iterator i = _tuples.iterator(); i.hasNext();) {
            ConferenceEventTuple t = (ConferenceEventTuple) i.next();
            sb.append("<tuple");
            // Null fields are skipped, and values pass through Xml.escape before being placed
            // inside double quotes.
            if (t.destination != null) {
                sb.append(" destination=\"").append(Xml.escape(t.destination)).append('"');
            }
            if (t.status != null) {
                sb.append(" status=\"").append(Xml.escape(t.status)).append('"');
            }
            sb.append("/>");
        }
        // An empty list yields <conference-event></conference-event>.
        return sb.append("</conference-event>").toString();
    }
}
