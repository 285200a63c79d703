// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.event;

import java.util.EventListener;

/**
 * Told of every packet received or sent.
 */
public interface PacketListener extends EventListener {
    void packetTransferred(PacketEvent evt);
}
