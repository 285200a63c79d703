package com.sun.im.service.xmpp;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;

/**
 * The item published to a news channel by a pubsub publish request, as a message: its id is the
 * item's, its sender the publisher, its recipient the channel node. A message element inside the
 * item gives the headers and body; otherwise the item's text is the body.
 */
public class XMPPNewsMessage extends XMPPMessage {

    public XMPPNewsMessage(StreamDataFactory sdf, InfoQuery iq) {
        super(item(iq));
    }

    private static org.netbeans.lib.collab.xmpp.XMPPMessage item(InfoQuery iq) {
        StreamElement publish = iq.getFirstElement("pubsub").getFirstElement("publish");
        StreamElement item = publish.getFirstElement("item");
        StreamElement m = item.getFirstElement("message");
        org.netbeans.lib.collab.xmpp.XMPPMessage msg = read(m != null ? m : item,
                item.getID() != null ? item.getID() : iq.getID(), iq.getFrom(), publish.getAttributeValue("node"));
        if (m == null && msg.getContent() == null && item.listElements().isEmpty()) {
            msg.setContent(item.normalizeText(), "text/plain");
        }
        return msg;
    }
}
