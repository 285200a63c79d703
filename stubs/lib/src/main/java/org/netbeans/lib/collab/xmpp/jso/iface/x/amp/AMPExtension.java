// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.netbeans.lib.collab.xmpp.jso.iface.x.amp;

import java.util.Date;

import org.jabberstudio.jso.Extension;
import org.jabberstudio.jso.Packet;

/**
 * The amp element of a message.
 */
public interface AMPExtension extends Extension {
    String NAMESPACE = "http://jabber.org/protocol/amp";

    String getStatus();

    /**
     * The first rule whose condition holds: deliver against the disposition, expire-at against
     * now (null for the current time), match-resource against resource (null for none).
     */
    AMPRule evaluate(Packet p, AMPRule.Disposition d, String resource, Date now);
}
