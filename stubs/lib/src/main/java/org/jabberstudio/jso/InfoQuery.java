// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso;

/**
 * An iq stanza.
 */
public interface InfoQuery extends Packet {
    Packet.Type GET = new Packet.Type("get");
    Packet.Type SET = new Packet.Type("set");
    Packet.Type RESULT = new Packet.Type("result");
    Packet.Type ERROR = Packet.ERROR;
}
