package com.meltatra.im.server;

import com.meltatra.im.server.jso.impl.ClusterNodeFactory;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.TimerTask;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.StreamContext;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.dialback.DialbackResult;
import org.jabberstudio.jso.event.PacketEvent;
import org.jabberstudio.jso.tls.StartTLSPacket;

/**
 * The sending half of the link to another server (or cluster peer). It connects when there is
 * something to send (at start when keepalive is set), optionally upgrades to TLS, then proves
 * its domain with dialback: it sends db:result with a key that only this process can verify and
 * waits for type=valid. Packets wait in a queue until then. A keepalive link reconnects when it
 * drops.
 */
class OutServerConnection extends OutConnection {
    /**
     * 30 000 ms between losing a keepalive stream and the next connect.
     */
    private static final long RETRY_DELAY = 30 * 1000L;
    /** Secret behind the dialback keys this process gives out. */
    private static final byte[] SECRET = new byte[20];
    static {
        // Fresh each start, so keys given out before a restart no longer verify and the peer has
        // to run dialback again.
        new SecureRandom().nextBytes(SECRET);
    }

    boolean keepalive;
    private S2SSession _parent;
    private boolean _useDialback;
    private boolean _connecting = false;
    /** Packets waiting for dialback; also the lock that orders writes after it. */
    private LinkedList _queue = new LinkedList();

    OutServerConnection(S2SSession parent, String host, String domain, boolean enableTls, boolean requireTls,
                        boolean keepalive, boolean useDialback) {
        super(host, domain, enableTls, requireTls);
        _parent = parent;
        this.keepalive = keepalive;
        _useDialback = useDialback;
    }

    /**
     * The dialback key for a stream: a digest of the receiving and originating servers, the
     * stream id and this process's secret. The receiving server asks us to check it (db:verify)
     * over a connection of its own.
     */
    static String dialbackKey(JID receiving, JID originating, String streamID) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(SECRET);
            // Lower-cased, so the same servers written in a different case give the same key.
            md.update((receiving + " " + originating + " " + streamID).toLowerCase().getBytes("UTF-8"));
            byte[] d = md.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < d.length; i++)
                sb.append(Integer.toHexString((d[i] & 0xff) | 0x100).substring(1));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * Connects and opens the stream on a worker thread, unless that is already done or under way.
     */
    void start() {
        synchronized (this) {
            // Checked and set under one lock, so concurrent sends queue at most one connect.
            if (_connecting || getStream() != null)
                return;
            _connecting = true;
        }
        getWorker().addRunnable(new Runnable() {
            public void run() {
                try {
                    connect();
                    open();
                } catch (Exception e) {
                    Log.warning("OutServerConnection[" + getJID() + "] cannot connect: " + e);
                    // A failed connect drops everything queued so far. Packets do not wait for the
                    // next attempt.
                    failed();
                } finally {
                    synchronized (OutServerConnection.this) {
                        // Cleared in every case, so a later send can start a new attempt.
                        _connecting = false;
                    }
                }
            }
        });
    }

    /**
     * True once dialback has succeeded on the current stream.
     */
    boolean isReady() {
        return dialbackComplete && getStream() != null;
    }

    /**
     * A link that is up or being set up stays a listener of the users whose presence goes out on it.
     */
    public synchronized boolean isAvailable() {
        return _connecting || getStream() != null;
    }

    /** Sealed as its server seals: a flattened packet loses its status on the way out. */
    public Packet seal(Packet packet) {
        return _parent.seal(packet);
    }

    /**
     * Asks the remote server for the presence of jid.
     */
    void probe(JID jid) {
        Presence p = (Presence) getDataFactory().createPacketNode(PresenceHandler.NAME, Presence.class);
        p.setType(Presence.PROBE);
        p.setTo(jid);
        p.setFrom(localJID());
        send(p);
    }

    private JID localJID() {
        JID local = _parent.getLocalJID();
        return (local != null) ? local : NMS.getJID();
    }

    /**
     * Writes at once when the link is ready; otherwise queues and starts the link.
     */
    boolean sendNow(Packet packet) throws StreamException {
        synchronized (_queue) {
            // The readiness check and the enqueue share the lock that dialbackDone() holds while
            // it sets the flag and drains. No packet can land in the queue after the drain, and
            // queued packets go out before later ones.
            if (isReady())
                return super.sendNow(fixNamespaces(packet));
            _queue.add(packet);
        }
        // Outside the lock; start() returns at once if a connect is already under way or a stream
        // is up.
        start();
        return true;
    }

    void setStreamNamespaces(StreamContext outCtx) {
        if (_useDialback)
            super.setStreamNamespaces(outCtx);
        // so that the peer knows the packets come from the cluster
        if (_parent.isPeer())
            outCtx.addNamespace(ClusterNodeFactory.PREFIX, ClusterNodeFactory.NAMESPACE);
    }

    boolean validateNamespaces(StreamContext sc) {
        return !_useDialback || super.validateNamespaces(sc);
    }

    /**
     * Sends db:result with our key, or takes the link as ready when dialback is not used.
     */
    public void initiateDialback() {
        super.initiateDialback();
        // Checked before any dialback, so no key goes out over a plain stream when TLS is
        // required.
        if (requireTLS && (_sbc == null || !_sbc.usingTLS())) {
            Log.warning("OutServerConnection[" + getJID() + "] TLS is required but not in use - closing");
            close();
            return;
        }
        if (!_useDialback) {
            dialbackDone();
            return;
        }
        try {
            // The key is bound to the stream id the receiving server gave us; it is also kept on
            // the session.
            String id = getStream().getInboundContext().getID();
            _parent.setOutDialbackID(id);
            DialbackResult r = (DialbackResult) getDataFactory().createPacketNode(DialbackResult.NAME);
            r.setFrom(localJID());
            r.setTo(_parent.getJID());
            r.setKey(dialbackKey(_parent.getJID(), localJID(), id));
            getStream().send(r);
        } catch (Exception e) {
            Log.printStackTrace(e);
            close();
        }
    }

    public void packetTransferred(PacketEvent event) {
        Packet packet = event.getData();
        // Sent packets are only logged; only received ones can change the link's state.
        if (!event.getType().equals(PacketEvent.RECEIVED)) {
            Log.xfer("[" + getJID() + "] Sent: " + packet);
            return;
        }
        Log.xfer("[" + getJID() + "] Received: " + packet);
        // A db:result without a type is not an answer and is ignored.
        if (packet instanceof DialbackResult && packet.getType() != null) {
            if ("valid".equals(packet.getType().toString())) {
                Log.info("OutServerConnection[" + getJID() + "] dialback succeeded");
                dialbackDone();
            } else {
                Log.warning("OutServerConnection[" + getJID() + "] dialback refused: " + packet);
                close();
            }
        } else if (packet instanceof StartTLSPacket) {
            if (packet.getNSI().equals(StartTLSPacket.NAME_PROCEED))
                starttls();
            else
                close();
        }
    }

    /**
     * Writes out what waited for dialback; later packets then go straight out.
     */
    private void dialbackDone() {
        synchronized (_queue) {
            dialbackComplete = true;
            while (!_queue.isEmpty()) {
                try {
                    super.sendNow(fixNamespaces((Packet) _queue.removeFirst()));
                } catch (Exception e) {
                    Log.printStackTrace(e);
                }
            }
        }
    }

    /**
     * The link could not be set up: what waited for it is dropped.
     */
    private void failed() {
        synchronized (_queue) {
            if (!_queue.isEmpty())
                Log.warning("OutServerConnection[" + getJID() + "] dropping " + _queue.size() + " packets");
            _queue.clear();
        }
        disconnected();
    }

    /**
     * A keepalive link is connected again after a while (once per lost stream).
     */
    public void disconnected() {
        // Read before super.disconnected(), so it reflects whether a stream was up. A failed
        // connect with no stream schedules no retry; the next send starts the link again.
        boolean lost = getStream() != null;
        super.disconnected();
        // A new stream must pass dialback again before packets bypass the queue.
        dialbackComplete = false;
        if (lost && keepalive && !_doNotRetry && NMS.get().isRunning()) {
            ThreadPoolManager.schedule(new TimerTask() {
                public void run() {
                    start();
                }
            }, RETRY_DELAY);
        }
    }
}
