package com.meltatra.im.server;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamError;
import org.jabberstudio.jso.StreamException;

/**
 * A session of a local user that is connected to another node of the cluster. What is sent to it
 * goes to that node over the peer link.
 */
class PeerEndPoint extends StreamEndPoint {
    private PeerServer _peer;
    /** The peer's inbound session this endpoint was learnt from. */
    private ServerSession _inbound;

    PeerEndPoint(LocalUser user, JID jid, PeerServer peer) {
        super(jid);
        _peer = peer;
        // Taken now so isStreamCurrent() can tell later whether the peer has reconnected since.
        _inbound = peer.getInbound();
        setUser(user);
    }

    PeerServer getPeerServer() {
        return _peer;
    }

    /**
     * False once the peer has connected again: the endpoint then belongs to its former run.
     */
    boolean isStreamCurrent() {
        // Identity comparison: any new inbound session of the peer makes this endpoint stale.
        return _inbound == _peer.getInbound();
    }

    boolean hostedOnPeer() {
        return true;
    }

    /** The link to the peer. */
    public Stream getStream() {
        return _peer.getStream();
    }

    boolean sendNow(Packet packet) throws StreamException {
        // Goes over the shared outbound link to the peer, not over a stream of this user.
        return _peer.getOutbound().sendNow(packet);
    }

    /** The peer has logged the user in. */
    public boolean authenticated() {
        return true;
    }

    /**
     * Errors go back to the sender on the peer: unless given, they are addressed to where the
     * failed packet came from.
     */
    protected void sendError(Packet packet, PacketError pe, JID from, JID to, StreamElement meat,
                             MonitorTransaction transaction) {
        // Sender and addressee of the failed packet are swapped, so the error goes back to its
        // sender on the peer. For example, a packet from a@x to b@y yields an error from b@y to
        // a@x.
        super.sendError(packet, pe, (from != null) ? from : packet.getTo(),
                        (to != null) ? to : packet.getFrom(), meat, transaction);
    }

    /**
     * The peer link carries every user of that node, so it is not ended for one of them: only
     * this endpoint is dropped.
     */
    protected void sendStreamError(StreamError err) {
        // No stream error is written, so the other users of that node keep their link.
        close();
    }
}
