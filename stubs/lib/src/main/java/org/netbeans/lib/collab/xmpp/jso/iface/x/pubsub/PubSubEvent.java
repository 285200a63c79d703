// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.netbeans.lib.collab.xmpp.jso.iface.x.pubsub;

import org.jabberstudio.jso.Extension;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.StreamElement;

/**
 * The pubsub#event extension.
 */
public interface PubSubEvent extends Extension {
    NSI NAME = new NSI("event", "http://jabber.org/protocol/pubsub#event");

    /** A new, unattached items element for node. */
    PubSubItems createPubSubItemsElement(String node);

    /** A new, unattached delete element for node. */
    StreamElement createDeleteElement(String node);
}
