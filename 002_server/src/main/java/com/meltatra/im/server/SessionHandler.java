package com.meltatra.im.server;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;

/**
 * Session establishment (urn:ietf:params:xml:ns:xmpp-session): a bound, authenticated session
 * asks for its session with a set and gets an empty result.
 */
public class SessionHandler extends AbstractHandler {

    /**
     * validate answers a session that is not logged in with a stream error.
     */
    public void process(StreamEndPoint session, Packet packet) {
        if (!session.validate(packet))
            return;
        // Only a set establishes a session. A get or any other type is answered with bad-request,
        // of type modify.
        if (!InfoQuery.SET.equals(packet.getType())) {
            session.sendError(packet, PacketError.MODIFY, "bad-request",
                              "[Session] unsupported request: type=" + packet.getType());
        } else {
            // The debug text is built only when debugging is on.
            if (Log.dbgon())
                Log.debug("[Session] established for " + session.getJID());
            session.sendResult(packet);
        }
    }
}
