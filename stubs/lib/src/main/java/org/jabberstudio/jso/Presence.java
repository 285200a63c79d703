// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso;

import java.util.Locale;

/**
 * A presence stanza; available presence has no type.
 */
public interface Presence extends Packet {
    Packet.Type UNAVAILABLE = new Packet.Type("unavailable");
    Packet.Type SUBSCRIBE = new Packet.Type("subscribe");
    Packet.Type SUBSCRIBED = new Packet.Type("subscribed");
    Packet.Type UNSUBSCRIBE = new Packet.Type("unsubscribe");
    Packet.Type UNSUBSCRIBED = new Packet.Type("unsubscribed");
    Packet.Type PROBE = new Packet.Type("probe");

    String getShow();

    void setShow(String s);

    String getStatus();

    String getStatus(Locale l);

    void setStatus(String s);

    /** 0 when absent. */
    int getPriority();

    void setPriority(int p);

    boolean hasPriority();
}
