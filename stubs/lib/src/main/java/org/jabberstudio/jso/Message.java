// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso;

import java.util.Locale;

/**
 * A message stanza.
 */
public interface Message extends Packet {
    Packet.Type NORMAL = new Packet.Type("normal");
    Packet.Type CHAT = new Packet.Type("chat");
    Packet.Type GROUPCHAT = new Packet.Type("groupchat");
    Packet.Type HEADLINE = new Packet.Type("headline");

    String getSubject();

    String getSubject(Locale l);

    void setSubject(String s);

    String getBody();

    String getBody(Locale l);

    void setBody(String s);

    String getThread();

    void setThread(String s);
}
