package com.sun.im.service;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The presence document of a presentity: its tuples, written as PIDF XML by toString() and read
 * back by PresenceHelper. A Presence made from a library presence stands for that object.
 */
public class Presence implements Delegation {

    static final String NAMESPACE = "urn:ietf:params:xml:ns:pidf";

    private org.netbeans.lib.collab.Presence _presence;
    private String _url;
    private List _tuples = new ArrayList();

    /**
     * Builds a document from tuples; the url becomes the entity attribute.
     */
    public Presence(String url) {
        _url = url;
    }

    public Presence(org.netbeans.lib.collab.Presence presence) {
        _presence = presence;
    }

    public void addTuple(PresenceTuple tuple) {
        _tuples.add(tuple);
    }

    /**
     * Returns the library presence; for a presence made from a url, a library presence holding
     * this document.
     */
    public Object getDelegatedObject() {
        // A presence built from a url is converted through its PIDF text, giving a new library
        // object on each call.
        return (_presence != null) ? _presence : new org.netbeans.lib.collab.Presence(toString());
    }

    /**
     * Returns the presence document; for a library presence, the library object's own text.
     */
    public String toString() {
        // Tuples passed to addTuple are ignored here when the presence wraps a library object.
        if (_presence != null) {
            return _presence.toString();
        }
        StringBuffer sb = new StringBuffer("<presence xmlns=\"" + NAMESPACE + "\"");
        // With no url, no entity attribute is written.
        if (_url != null) {
            sb.append(" entity=\"").append(Xml.escape(_url)).append('"');
        }
        sb.append('>');
        // Tuple ids follow the order of addTuple: t0, t1, t2, and so on.
        int id = 0;
        for (Iterator i = _tuples.iterator(); i.hasNext();) {
            ((PresenceTuple) i.next()).write(sb, id++);
        }
        return sb.append("</presence>").toString();
    }
}
