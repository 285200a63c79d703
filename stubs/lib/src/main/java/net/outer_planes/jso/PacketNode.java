// Stand-in for the XML stream object library the server was written against (no registry serves it).
package net.outer_planes.jso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jabberstudio.jso.Extension;
import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.dialback.DialbackResult;

/**
 * A stream-level element; the class of those not of a typed kind.
 */
public class PacketNode extends ElementNode implements Packet {
    private static final Map TYPES = new HashMap();

    static {
        Packet.Type[] known = {Packet.ERROR, InfoQuery.GET, InfoQuery.SET, InfoQuery.RESULT,
            Message.NORMAL, Message.CHAT, Message.GROUPCHAT, Message.HEADLINE,
            Presence.UNAVAILABLE, Presence.SUBSCRIBE, Presence.SUBSCRIBED, Presence.UNSUBSCRIBE,
            Presence.UNSUBSCRIBED, Presence.PROBE, DialbackResult.VALID, DialbackResult.INVALID};
        for (int i = 0; i < known.length; i++) {
            TYPES.put(known[i].toString(), known[i]);
        }
    }

    public PacketNode(StreamDataFactory sdf, NSI name) {
        super(sdf, name);
    }

    public JID getTo() {
        return getJIDAttribute("to");
    }

    public void setTo(JID to) {
        setJIDAttribute("to", to);
    }

    public JID getFrom() {
        return getJIDAttribute("from");
    }

    public void setFrom(JID from) {
        setJIDAttribute("from", from);
    }

    public void setID(String id) {
        setAttributeValue("id", id);
    }

    public Packet.Type getType() {
        String v = getAttributeValue("type");
        if (v == null) {
            return null;
        }
        Packet.Type t = (Packet.Type) TYPES.get(v);
        return t != null ? t : new Packet.Type(v);
    }

    public void setType(Packet.Type type) {
        setAttributeValue("type", type == null ? null : type.toString());
    }

    public Extension getExtension(String namespaceURI) {
        StreamElement e = getFirstElement(null, namespaceURI);
        return e instanceof Extension ? (Extension) e : null;
    }

    public List listExtensions(String namespaceURI) {
        return listElements(null, namespaceURI);
    }

    public void addExtension(Extension ext) {
        add(ext);
    }
}
