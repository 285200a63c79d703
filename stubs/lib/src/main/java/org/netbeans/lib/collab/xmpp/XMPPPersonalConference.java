// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.xmpp;

/**
 * A room bookmark (storage:bookmarks); its id is the room's address.
 */
public class XMPPPersonalConference extends XMPPPersonalStoreEntry {

    XMPPPersonalConference(XMPPPersonalStoreService service, String room, String name) {
        super(service, "conference", room, name);
    }

    /**
     * Sets the room's address, which getEntryId returns.
     */
    public void setAddress(String address) {
        _id = address;
    }
}
