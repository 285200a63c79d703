package com.meltatra.im.server;

import java.net.Socket;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.StreamElement;

/**
 * Reachability addresses (IQs with a reach child). A request to another user is forwarded to
 * that user; a get to the server is answered with the address the server sees the client's
 * connection come from, which the client can offer for media streams.
 */
public class MediaAddressHandler extends PassThruHandler {

    public void process(StreamEndPoint session, Packet packet) {
        JID to = packet.getTo();
        // A recipient with a node is another user, so the request passes through untouched. Only
        // requests to the server, or with no recipient, are answered here.
        if (to != null && to.hasNode()) {
            super.process(session, packet);
            return;
        }
        if (!session.validate(packet))
            return;
        Socket s = session.getSocket();
        if (!InfoQuery.GET.equals(packet.getType())) {
            session.sendError(packet, PacketError.MODIFY, "bad-request", "[Reach] only get is supported");
        } else if (s == null || s.getInetAddress() == null) {
            session.sendError(packet, PacketError.CANCEL, "service-unavailable", "[Reach] client address unknown");
        } else {
            // The reply keeps the request's reach element and namespace. Its children are replaced
            // by one addr whose uri is the peer address of this connection's socket.
            StreamElement reach = (StreamElement) packet.getFirstElement("reach").copy();
            reach.clearElements();
            reach.addElement(new NSI("addr", reach.getNamespaceURI())).setAttributeValue("uri", s.getInetAddress().getHostAddress());
            session.sendResult(packet, reach);
        }
    }
}
