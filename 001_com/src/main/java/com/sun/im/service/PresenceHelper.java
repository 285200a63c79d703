/*
 * Parses a presence document into PresenceTuple objects, one for each tuple element directly under
 * the root, and keeps them in document order for getTuples.
 */
package com.sun.im.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Reads a presence document written by Presence.toString().
 */
public class PresenceHelper {

    private List _tuples = new ArrayList();

    /**
     * @throws Exception if the text is not a presence document
     */
    public PresenceHelper(String presenceInfo) throws Exception {
        Element root = Xml.parse(presenceInfo);
        // Only the root's local name is compared; the parser is namespace aware, but the namespace
        // itself is not checked.
        if (!"presence".equals(root.getLocalName())) {
            throw new CollaborationException("Not a presence document: " + root.getLocalName());
        }
        for (Iterator i = Xml.children(root, "tuple").iterator(); i.hasNext();) {
            Element t = (Element) i.next();
            // A missing contact, status or note is left null, and Presence's writer then omits it.
            // The tuple's id attribute is not read, because the writer numbers tuples t0, t1 and
            // so on afresh.
            PresenceTuple tuple = new PresenceTuple(Xml.text(t, "contact"));
            List status = Xml.children(t, "status");
            if (!status.isEmpty()) {
                // Only the basic value of the first status element is used.
                tuple.setStatus(Xml.text((Element) status.get(0), "basic"));
            }
            tuple.addNote(Xml.text(t, "note"));
            _tuples.add(tuple);
        }
    }

    /**
     * Returns the PresenceTuples in document order.
     */
    public Collection getTuples() {
        // Returns the list itself, so changes made by a caller show in later calls.
        return _tuples;
    }
}
