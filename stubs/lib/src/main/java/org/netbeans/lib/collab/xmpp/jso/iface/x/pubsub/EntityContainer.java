// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.netbeans.lib.collab.xmpp.jso.iface.x.pubsub;

import org.jabberstudio.jso.StreamElement;

/**
 * The entities or affiliations element.
 */
public interface EntityContainer extends StreamElement {
    void addPubSubEntity(PubSubEntityElement e);
}
