package com.sun.im.service.xmpp;

import com.sun.im.service.Delegation;
import com.sun.im.service.PersonalStoreEvent;

import java.util.Collection;

/**
 * Adapter over a library change of the personal store.
 */
public class XMPPPersonalStoreEvent implements PersonalStoreEvent, Delegation {

    private org.netbeans.lib.collab.xmpp.XMPPPersonalStoreEvent _event;

    /**
     * Every call reads the given library event.
     */
    public XMPPPersonalStoreEvent(org.netbeans.lib.collab.xmpp.XMPPPersonalStoreEvent event) {
        _event = event;
    }

    public Object getDelegatedObject() {
        return _event;
    }

    /**
     * Returns "added", "modified" or "removed".
     */
    public String getType() {
        return _event.getType();
    }

    /**
     * Returns the ids of the entries concerned.
     */
    public Collection getEntryIds() {
        // The library's collection is returned as it is, and the ids are not mapped.
        return _event.getEntryIds();
    }
}
