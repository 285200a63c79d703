package com.meltatra.im.server;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamError;
import org.jabberstudio.jso.StreamException;

/**
 * One resource of a user of another server. What is sent to it goes out on the link to that
 * server; it is never written on a stream of its own.
 */
class RemoteEndPoint extends StreamEndPoint {
    private S2SSession _server;

    RemoteEndPoint(RemoteUser user, JID jid) {
        super(jid);
        _server = user.getServer();
        setUser(user);
    }

    public Stream getStream() {
        return _server.getOutbound().getStream();
    }

    boolean sendNow(Packet packet) throws StreamException {
        return _server.getOutbound().sendNow(packet);
    }

    /** Sealed as its server seals: a flattened packet loses its status on the way out. */
    public Packet seal(Packet packet) {
        return _server.seal(packet);
    }

    /** Vouched for by its server's dialback. */
    public boolean authenticated() {
        return true;
    }

    /**
     * Errors go back to the remote sender: unless given, they are addressed to where the failed
     * packet came from.
     */
    protected void sendError(Packet packet, PacketError pe, JID from, JID to, StreamElement meat,
                             MonitorTransaction transaction) {
        super.sendError(packet, pe, (from != null) ? from : packet.getTo(),
                        (to != null) ? to : packet.getFrom(), meat, transaction);
    }

    /**
     * The link is shared by every user of that server, so it is not ended for one of them: only
     * this endpoint is dropped.
     */
    protected void sendStreamError(StreamError err) {
        close();
    }
}
