// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.netbeans.lib.collab.xmpp.jso.iface.x.amp;

import java.util.Iterator;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;

/**
 * Builds AMP responses.
 */
public class AMPUtilities {
    /**
     * Turns the rule's amp element into a response: status is the action, to and from are the
     * packet's, and only the triggered rule is kept. For an error action the packet becomes an
     * error with the failed rule (and text if given).
     */
    public static void initResponse(StreamDataFactory sdf, Packet packet, AMPRule rule, String text) {
        StreamElement amp = rule.getParent() != null ? rule.getParent()
                : packet.getExtension(AMPExtension.NAMESPACE);
        if (amp != null) {
            amp.setAttributeValue("status", rule.getAction().toString());
            amp.setAttributeValue("to", packet.getTo() == null ? null : packet.getTo().toString());
            amp.setAttributeValue("from", packet.getFrom() == null ? null : packet.getFrom().toString());
            for (Iterator i = amp.listElements("rule").iterator(); i.hasNext();) {
                StreamElement r = (StreamElement) i.next();
                if (r != rule) {
                    amp.remove(r);
                }
            }
        }
        if (AMPRule.ERROR.equals(rule.getAction())) {
            packet.setType(Packet.ERROR);
            PacketError pe = sdf.createPacketError(PacketError.MODIFY, "undefined-condition");
            pe.addElement(new NSI("failed-rules", "http://jabber.org/protocol/amp#errors")).add((StreamElement) rule.copy());
            if (text != null) {
                pe.setText(text);
            }
            packet.add(pe);
        }
    }
}
