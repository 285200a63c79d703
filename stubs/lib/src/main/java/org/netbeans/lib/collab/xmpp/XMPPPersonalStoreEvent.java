// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.xmpp;

import java.util.Collection;

import org.netbeans.lib.collab.PersonalStoreEvent;

/**
 * A change of the contacts: the kind of change and the ids of the entries it touched.
 */
public class XMPPPersonalStoreEvent implements PersonalStoreEvent {

    public static final String ADDED = "added";
    public static final String MODIFIED = "modified";
    public static final String REMOVED = "removed";

    private final String _type;
    private final Collection _entryIds;

    XMPPPersonalStoreEvent(String type, Collection entryIds) {
        _type = type;
        _entryIds = entryIds;
    }

    /**
     * Returns ADDED, MODIFIED or REMOVED.
     */
    public String getType() {
        return _type;
    }

    public Collection getEntryIds() {
        return _entryIds;
    }
}
