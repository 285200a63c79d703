package com.meltatra.im.server;

import com.meltatra.im.server.jso.impl.ClusterNodeFactory;

import java.nio.channels.ByteChannel;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.StreamError;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.dialback.DialbackResult;
import org.jabberstudio.jso.dialback.DialbackVerify;

/**
 * A session accepted on a normal port. It is a client session unless the stream is a
 * jabber:server one; then it is the receiving side of a link from another server (or cluster
 * peer), which must prove its domain with dialback: its db:result key is checked with that
 * server's authoritative side over an OutDialbackConnection, and only then does the session
 * carry stanzas, attached to the S2SSession or PeerServer of that server. It also answers the
 * db:verify questions of servers about the keys this server gave out.
 */
public class ServerSession extends ClientSession {
    private S2SSession _parent;
    private boolean _newParent = false;
    private volatile boolean _ready = false;
    private boolean _settled = false;
    /** The server that asked for dialback (from of its db:result), and what it asked for (to). */
    private JID _remote;
    private JID _local;

    ServerSession(ServerSocketListener listener, ByteChannel channel, MonitorConnection con)
        throws StreamException {
        super(listener, channel, con);
    }

    S2SSession getParent() {
        return _parent;
    }

    String getPeerID() {
        return (_parent != null && _parent.getPeerID() != null) ? _parent.getPeerID() : String.valueOf(getJID());
    }

    /** True once the other server has been verified. */
    boolean isReady() {
        return _ready;
    }

    /**
     * Stanzas must come from the domain that dialback verified (peers speak for the whole cluster).
     */
    boolean verified(JID from) {
        return from == null || _remote == null || _parent.isPeer()
            || from.getDomain().equalsIgnoreCase(_remote.getDomain());
    }

    /**
     * A dialback request: db:result from the server at the other end, or db:verify from a server
     * checking a key we gave out. Answers (with a type) are not expected here.
     */
    void processDialback(Packet packet) {
        if (packet.getType() != null) {
            Log.info("ServerSession[" + getJID() + "] unexpected dialback answer: " + packet);
        } else if (packet instanceof DialbackVerify) {
            answerVerify((DialbackVerify) packet);
        } else if (packet instanceof DialbackResult) {
            verify((DialbackResult) packet);
        }
    }

    /**
     * Has the authoritative server of the sender check its key.
     */
    private void verify(DialbackResult result) {
        synchronized (this) {
            if (_remote != null) {
                Log.info("ServerSession[" + getJID() + "] dialback already asked for by " + _remote);
                return;
            }
            _remote = result.getFrom();
            _local = result.getTo();
        }
        if (_remote == null || _local == null) {
            sendStreamError("improper-addressing");
            return;
        }
        _parent = findParent(_remote);
        try {
            new OutDialbackConnection(this, _parent.getRemoteHost(), _parent.getRemoteDomain(),
                                      _parent.enableTLS(), _parent.requireTLS(), result.getKey(),
                                      getStream().getOutboundContext().getID());
        } catch (Exception e) {
            Log.warning("ServerSession[" + _remote + "] cannot verify the dialback key: " + e);
            finishDialback(DialbackResult.INVALID);
        }
    }

    /**
     * The configured peer or server of that name, the known route to its domain, or a new
     * PeerServer or S2SSession (a peer marks its stream with the cluster namespace).
     */
    private S2SSession findParent(JID remote) {
        S2SSession s = PeerServer.getPeer(remote.toString());
        if (s != null)
            return s;
        RemoteSession rs = NMS.getRemoteSession(remote);
        if (rs instanceof S2SSession)
            return (S2SSession) rs;
        _newParent = true;
        if (getStream().getInboundContext().getNamespaceByURI(ClusterNodeFactory.NAMESPACE) != null)
            return new PeerServer(remote, this, false);
        return new S2SSession(remote, this, false);
    }

    void finishDialback(DialbackVerify answer) {
        finishDialback("valid".equals(String.valueOf(answer.getType()))
                       ? DialbackResult.VALID : DialbackResult.INVALID);
    }

    /**
     * Tells the other server the outcome; the session is then attached, or closed.
     */
    void finishDialback(DialbackResult.Type type) {
        synchronized (this) {
            if (_settled || _remote == null)
                return;
            _settled = true;
        }
        // attached before the answer leaves: the other server sends its stanzas as soon as it reads it
        if (type == DialbackResult.VALID)
            attach();
        try {
            DialbackResult r = (DialbackResult) getDataFactory().createPacketNode(DialbackResult.NAME);
            r.setFrom(_local);
            r.setTo(_remote);
            r.setType(type);
            super.sendNow(r);
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
        if (type != DialbackResult.VALID) {
            Log.warning("ServerSession[" + _remote + "] dialback failed - closing");
            close();
        }
    }

    /**
     * A configured server that does not require dialback is trusted once its stream is open.
     */
    void attachUnverified() {
        if (!serverSession || _parent != null)
            return;
        RemoteSession rs = NMS.getRemoteSession(getJID());
        if (rs instanceof S2SSession && !((S2SSession) rs).requireDialback()) {
            _parent = (S2SSession) rs;
            attach();
        }
    }

    private void attach() {
        _ready = true;
        _parent.addInbound(this);
        if (_parent.isPeer()) {
            NetworkAccessPoint.addNewPeer((PeerServer) _parent);
        } else if (_newParent && NMS.getRemoteSession(_parent.getRemoteDomain()) == null) {
            NMS.addRemoteSession(_parent.getRemoteDomain(), _parent);
        }
        Log.info("ServerSession[" + getJID() + "] server " + (_remote != null ? _remote : getJID()) + " accepted");
    }

    /**
     * Tells another server whether a key it was given comes from this server.
     */
    private void answerVerify(DialbackVerify v) {
        boolean valid = v.getFrom() != null && v.getTo() != null && v.getID() != null
            && OutServerConnection.dialbackKey(v.getFrom(), v.getTo(), v.getID())
                   .equals(String.valueOf(v.getKey()).trim());
        DialbackVerify a = (DialbackVerify) getDataFactory().createPacketNode(DialbackVerify.NAME);
        a.setFrom(v.getTo());
        a.setTo(v.getFrom());
        a.setID(v.getID());
        a.setType(valid ? DialbackResult.VALID : DialbackResult.INVALID);
        send(a);
    }

    /**
     * Before dialback nothing is accepted; afterwards what the other server sends is its own.
     */
    boolean validate(Packet packet) {
        if (!serverSession)
            return super.validate(packet);
        if (packet.getFrom() == null)
            packet.setFrom(getJID());
        return _ready;
    }

    /**
     * Stanzas to the other server go out on the link to it: this stream only carries what
     * belongs to it (features, TLS, dialback).
     */
    public boolean sendNow(Packet packet) throws StreamException {
        if (_ready && (packet instanceof Message || packet instanceof Presence || packet instanceof InfoQuery))
            return _parent.getOutbound().sendNow(packet);
        return super.sendNow(packet);
    }

    public void close() {
        super.close();
        detach();
    }

    protected void sendStreamError(StreamError err) {
        super.sendStreamError(err);
        detach();
    }

    public void disconnected() {
        super.disconnected();
        detach();
    }

    private void detach() {
        _ready = false;
        if (_parent != null)
            _parent.removeInbound(this);
    }
}
