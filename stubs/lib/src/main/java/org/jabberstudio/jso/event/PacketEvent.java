// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.event;

import java.util.EventObject;

import net.outer_planes.jso.EnumValue;

import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Stream;

/**
 * A packet received or sent on a stream (the source).
 */
public class PacketEvent extends EventObject {
    public static class Type extends EnumValue {
        public Type(String value) {
            super(value);
        }
    }

    public static final Type RECEIVED = new Type("received");
    public static final Type SENT = new Type("sent");

    private final Type type;
    private final Packet data;

    public PacketEvent(Stream src, Type t, Packet p) {
        super(src);
        type = t;
        data = p;
    }

    public Type getType() {
        return type;
    }

    public Packet getData() {
        return data;
    }
}
