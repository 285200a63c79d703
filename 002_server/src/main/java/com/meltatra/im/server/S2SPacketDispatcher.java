package com.meltatra.im.server;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.dialback.DialbackResult;
import org.jabberstudio.jso.dialback.DialbackVerify;
import org.jabberstudio.jso.tls.StartTLSPacket;

/**
 * Handles what other servers and cluster peers send (jabber:server streams): dialback and TLS
 * first; after dialback, cluster broadcasts go to the handler that their child names, and every
 * other stanza is routed as a client's would be, from the endpoint of its sender.
 */
public class S2SPacketDispatcher extends ClientPacketDispatcher {
    /** The wrapper of the broadcasts cluster nodes send each other; from is the user concerned. */
    public static final NSI SUN_PRIVATE_NSI = new NSI("broadcast", "sun:xmpp:pool:broadcast");

    /** Broadcast handlers by the namespace of the child they handle. */
    private Map _broadcastHandlers = new HashMap();

    protected S2SPacketDispatcher() {
        _broadcastHandlers.put(UserRefreshHandler.name.getNamespaceURI(), new UserRefreshHandler());
    }

    public void handle(StreamEndPoint session, Packet packet) {
        ServerSession ss = (session instanceof ServerSession) ? (ServerSession) session : null;
        if (ss != null && (packet instanceof DialbackResult || packet instanceof DialbackVerify)) {
            ss.processDialback(packet);
            return;
        }
        if (packet instanceof StartTLSPacket) {
            super.handle(session, packet);
            return;
        }
        if (ss != null && !ss.isReady())
            ss.attachUnverified();
        if (ss == null || !ss.isReady()) {
            Log.info("[S2SPacketDispatcher] " + session.getJID() + " sent a stanza before dialback - closing");
            session.sendStreamError("not-authorized");
            return;
        }
        JID from = packet.getFrom();
        if (!ss.verified(from)) {
            Log.warning("[S2SPacketDispatcher] " + session.getJID() + " may not send from " + from);
            session.sendError(packet, PacketError.AUTH, "not-authorized", "Sender not verified");
            return;
        }
        if (SUN_PRIVATE_NSI.equals(packet.getNSI())) {
            processBroadcast(packet);
            return;
        }
        StreamEndPoint ep = (from != null) ? ss.getParent().getEndPoint(ss, from, true) : null;
        super.handle((ep != null) ? ep : ss, packet);
    }

    private void processBroadcast(Packet packet) {
        try {
            LocalUser u = RealmManager.getUser(packet.getFrom());
            if (u == null)
                return;
            for (Iterator i = packet.listElements().iterator(); i.hasNext();) {
                StreamElement e = (StreamElement) i.next();
                AbstractHandler h = (AbstractHandler) _broadcastHandlers.get(e.getNamespaceURI());
                if (h != null)
                    h.processBroadcast(u, packet);
            }
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
    }
}
