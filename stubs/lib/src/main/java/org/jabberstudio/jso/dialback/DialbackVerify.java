// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.dialback;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;

/**
 * db:verify; the key is its text, the answer its type (valid or invalid).
 */
public interface DialbackVerify extends Packet {
    NSI NAME = new NSI("verify", "jabber:server:dialback");

    String getKey();

    void setKey(String k);
}
