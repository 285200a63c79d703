// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.tls;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;

/**
 * A top-level TLS element: starttls, proceed or failure.
 */
public interface StartTLSPacket extends Packet {
    NSI NAME_STARTTLS = new NSI("starttls", "urn:ietf:params:xml:ns:xmpp-tls");
    NSI NAME_PROCEED = new NSI("proceed", "urn:ietf:params:xml:ns:xmpp-tls");
}
