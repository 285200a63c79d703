package com.meltatra.im.server;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;

/**
 * STARTTLS on a client or component connection: the session's channel sends proceed in the
 * clear and starts the TLS handshake; when the channel cannot, the client gets failure and the
 * stream is closed.
 */
public class StartTLSHandler extends AbstractHandler {

    static final String NAMESPACE = "urn:ietf:params:xml:ns:xmpp-tls";
    static final NSI NAME_FAILURE = new NSI("failure", NAMESPACE);
    /**
     * Encoded once. ByteBuffer.wrap makes a fresh buffer on each call, so handshakes that run at
     * the same time do not share a position.
     */
    static final byte[] PROCEED = ("<proceed xmlns='" + NAMESPACE + "'/>").getBytes(StandardCharsets.UTF_8);

    /**
     * The proceed element is handed to the channel as the plain data it writes before the
     * handshake, so no client data can be read in the clear once the client has seen it.
     */
    public void process(StreamEndPoint session, Packet packet) {
        // Only a ClientSession can switch to TLS. Any other session, or a channel that refuses to
        // start, falls through to failure.
        if (session instanceof ClientSession
            && ((ClientSession) session).startTLS(ByteBuffer.wrap(PROCEED))) {
            if (Log.dbgon())
                Log.debug("[StartTLS] handshake started");
            return;
        }
        Log.info("[StartTLS] cannot start TLS on " + session);
        try {
            // The failure is sent at once, ahead of the close. An error while sending is only
            // logged, and the stream is closed anyway.
            session.sendNow(session.getDataFactory().createPacketNode(NAME_FAILURE));
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
        session.close();
    }
}
