// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.dialback;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;

/**
 * db:result; the key is its text.
 */
public interface DialbackResult extends Packet {
    public static class Type extends Packet.Type {
        public Type(String value) {
            super(value);
        }
    }

    NSI NAME = new NSI("result", "jabber:server:dialback");
    Type VALID = new Type("valid");
    Type INVALID = new Type("invalid");

    String getKey();

    void setKey(String k);
}
