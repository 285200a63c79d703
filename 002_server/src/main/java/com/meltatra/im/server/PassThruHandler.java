package com.meltatra.im.server;

import com.sun.im.provider.RealmException;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.netbeans.lib.collab.util.Worker;

/**
 * Forwards a stanza unchanged to its addressee: a local user's session, a user of a remote server
 * or a component. The base of the handlers that relay a negotiation between two clients (SI, IBB).
 */
public class PassThruHandler extends AbstractHandler {

    public void process(StreamEndPoint session, Packet packet) {
        process(session, packet, null);
    }

    /**
     * The worker, when given, carries the send so that packets of one stream keep their order.
     * An addressee that is unknown, or has no session for the request, gets the request back as an
     * error; replies and errors that cannot be delivered are dropped.
     */
    public void process(StreamEndPoint session, Packet packet, Worker worker) {
        if (!session.validate(packet))
            return;

        JID to = packet.getTo();
        // Anything that is not a result or an error counts as a request. Only requests get an
        // error back, which keeps two parties from bouncing errors at each other.
        boolean request = !(InfoQuery.RESULT.equals(packet.getType())
                            || Packet.ERROR.equals(packet.getType()));
        if (to == null) {
            if (request)
                session.sendError(packet, PacketError.MODIFY, "bad-request", "Missing recipient");
            return;
        }
        try {
            // Looked up by bare JID; deliver() then chooses the sessions of that user.
            BaseUser u = getUser(bareJID(to));
            if (u == null) {
                if (request)
                    session.sendError(packet, PacketError.CANCEL, "item-not-found", to + " not found");
            } else if (deliver(session, packet, u, worker) == 0 && request) {
                session.sendError(packet, PacketError.CANCEL, "service-unavailable", to + " not available");
            }
        } catch (RealmException re) {
            Log.printStackTrace(re);
            // A realm failure on a reply is only logged.
            if (request)
                session.sendError(packet, PacketError.CANCEL, "internal-server-error", re.getMessage());
        }
    }

    /**
     * Subclasses that track replies take them here; returns true when the reply was handled.
     */
    public boolean processIQReply(StreamEndPoint session, Packet packet) {
        return false;
    }
}
