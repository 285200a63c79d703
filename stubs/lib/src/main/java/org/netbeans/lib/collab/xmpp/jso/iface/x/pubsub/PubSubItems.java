// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.netbeans.lib.collab.xmpp.jso.iface.x.pubsub;

import java.util.List;

import org.jabberstudio.jso.StreamElement;

/**
 * The items element of an event.
 */
public interface PubSubItems extends StreamElement {
    List listPubSubItems();

    /** Appends and returns an item with this id. */
    StreamElement addPubSubItem(String id);

    /** Appends and returns an item with this id and text. */
    StreamElement addPubSubItem(String id, String payload);

    /** Appends and returns a retract with this id. */
    StreamElement addPubSubRetractItem(String id);
}
