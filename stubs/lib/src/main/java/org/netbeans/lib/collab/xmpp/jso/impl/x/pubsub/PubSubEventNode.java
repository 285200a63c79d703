// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.netbeans.lib.collab.xmpp.jso.impl.x.pubsub;

import java.util.List;

import net.outer_planes.jso.ExtensionNode;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.netbeans.lib.collab.xmpp.jso.iface.x.pubsub.PubSubEvent;
import org.netbeans.lib.collab.xmpp.jso.iface.x.pubsub.PubSubItems;

/**
 * The pubsub#event element and its items.
 */
public class PubSubEventNode extends ExtensionNode implements PubSubEvent {
    public PubSubEventNode(StreamDataFactory sdf, NSI name) {
        super(sdf, name);
    }

    public PubSubItems createPubSubItemsElement(String node) {
        PubSubItems i = new ItemsNode(null, new NSI("items", getNamespaceURI()));
        i.setAttributeValue("node", node);
        return i;
    }

    public StreamElement createDeleteElement(String node) {
        StreamElement d = new ExtensionNode(null, new NSI("delete", getNamespaceURI()));
        d.setAttributeValue("node", node);
        return d;
    }

    public static class ItemsNode extends ExtensionNode implements PubSubItems {
        public ItemsNode(StreamDataFactory sdf, NSI name) {
            super(sdf, name);
        }

        public List listPubSubItems() {
            return listElements("item");
        }

        public StreamElement addPubSubItem(String id) {
            StreamElement e = addElement("item");
            e.setAttributeValue("id", id);
            return e;
        }

        public StreamElement addPubSubItem(String id, String payload) {
            StreamElement e = addPubSubItem(id);
            e.addText(payload);
            return e;
        }

        public StreamElement addPubSubRetractItem(String id) {
            StreamElement e = addElement("retract");
            e.setAttributeValue("id", id);
            return e;
        }
    }
}
