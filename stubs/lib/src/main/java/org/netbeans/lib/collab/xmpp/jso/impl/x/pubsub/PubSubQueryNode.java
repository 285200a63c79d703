// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.netbeans.lib.collab.xmpp.jso.impl.x.pubsub;

import java.util.List;

import net.outer_planes.jso.ExtensionNode;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.netbeans.lib.collab.xmpp.jso.iface.x.pubsub.EntityContainer;
import org.netbeans.lib.collab.xmpp.jso.iface.x.pubsub.PubSubEntityElement;
import org.netbeans.lib.collab.xmpp.jso.iface.x.pubsub.PubSubQuery;

/**
 * The pubsub element, with its entities, affiliations and retract children.
 */
public class PubSubQueryNode extends ExtensionNode implements PubSubQuery {
    /** The retract element. */
    public static interface PubSubRetractElement extends StreamElement {
        /** Its item elements. */
        List listPubSubItems();
    }

    public PubSubQueryNode(StreamDataFactory sdf, NSI name) {
        super(sdf, name);
    }

    public EntityContainer createAffiliationsElement() {
        return new EntityContainerNode(null, new NSI("affiliations", getNamespaceURI()));
    }

    public EntityContainer createEntitiesElement(String node) {
        EntityContainer e = new EntityContainerNode(null, new NSI("entities", getNamespaceURI()));
        e.setAttributeValue("node", node);
        return e;
    }

    public PubSubEntityElement createEntityElement(String node, JID jid, String affiliation,
            String subscription) {
        PubSubEntityElement e = new EntityNode(null, new NSI("entity", getNamespaceURI()));
        e.setAttributeValue("node", node);
        e.setAttributeValue("jid", jid == null ? null : jid.toString());
        e.setAttributeValue("affiliation", affiliation);
        e.setAttributeValue("subscription", subscription);
        return e;
    }

    public StreamElement getPubSubRetractElement() {
        return getFirstElement("retract");
    }

    public static class RetractNode extends ExtensionNode implements PubSubRetractElement {
        public RetractNode(StreamDataFactory sdf, NSI name) {
            super(sdf, name);
        }

        public List listPubSubItems() {
            return listElements("item");
        }
    }

    public static class EntityContainerNode extends ExtensionNode implements EntityContainer {
        public EntityContainerNode(StreamDataFactory sdf, NSI name) {
            super(sdf, name);
        }

        public void addPubSubEntity(PubSubEntityElement e) {
            add(e);
        }
    }

    public static class EntityNode extends ExtensionNode implements PubSubEntityElement {
        public EntityNode(StreamDataFactory sdf, NSI name) {
            super(sdf, name);
        }
    }
}
