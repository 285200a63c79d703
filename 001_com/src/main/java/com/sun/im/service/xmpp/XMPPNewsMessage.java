package com.sun.im.service.xmpp;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.SerializedNodes;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamText;

/**
 * The item published to a news channel by a pubsub publish request, as a message: its id is the
 * item's, its sender the publisher, its recipient the channel node. A message element inside the
 * item gives the headers and body; otherwise the text in the item, its elements' included, is the body.
 */
public class XMPPNewsMessage extends XMPPMessage {

    public XMPPNewsMessage(StreamDataFactory sdf, InfoQuery iq) {
        super(item(iq));
    }

    private static org.netbeans.lib.collab.xmpp.XMPPMessage item(InfoQuery iq) {
        // The request must hold pubsub, publish and item elements, or a NullPointerException
        // follows.
        StreamElement publish = iq.getFirstElement("pubsub").getFirstElement("publish");
        StreamElement item = publish.getFirstElement("item");
        StreamElement m = item.getFirstElement("message");
        // The item's id is preferred over the request's, and the node attribute becomes the single
        // recipient.
        org.netbeans.lib.collab.xmpp.XMPPMessage msg = read(m != null ? m : item,
                item.getID() != null ? item.getID() : iq.getID(), iq.getFrom(), publish.getAttributeValue("node"));
        // A wrapped message keeps its own body, even if null. A bare item without a body element
        // takes all its text.
        if (m == null && msg.getContent() == null) {
            msg.setContent(text(item), "text/plain");
        }
        return msg;
    }

    /** The text of an element and of the elements in it, in document order. */
    private static String text(StreamElement e) {
        StringBuilder s = new StringBuilder();
        for (Object n : e.listNodes()) {
            if (n instanceof StreamElement) {
                s.append(text((StreamElement) n));
            } else if (n instanceof StreamText && !(n instanceof SerializedNodes)) {
                s.append(((StreamText) n).getValue());
            }
        }
        return s.toString();
    }
}
