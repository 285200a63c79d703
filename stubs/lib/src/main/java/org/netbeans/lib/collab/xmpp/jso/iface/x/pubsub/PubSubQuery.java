// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.netbeans.lib.collab.xmpp.jso.iface.x.pubsub;

import org.jabberstudio.jso.Extension;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.StreamElement;

/**
 * The pubsub (or pubsub#owner) extension. The create methods return unattached elements.
 */
public interface PubSubQuery extends Extension {
    NSI NAME = new NSI("pubsub", "http://jabber.org/protocol/pubsub");

    EntityContainer createAffiliationsElement();

    EntityContainer createEntitiesElement(String node);

    /** A null node is left out. */
    PubSubEntityElement createEntityElement(String node, JID jid, String affiliation, String subscription);

    /** The retract child, or null. */
    StreamElement getPubSubRetractElement();
}
