/*
 * Represents one peer server in a cluster as a server-to-server session, and keeps static
 * registries of every peer created. Each constructor registers the new instance in a lookup table
 * and in a set. getPeer resolves peers by ID through the table, while broadcast, startAll and
 * clusterSize work over the set. For each JID, getEndPoint chooses between a remote session, a
 * group chat sender and a local user's sessions, and creates PeerEndPoint objects owned by this
 * peer when asked to. Peers are expected to be constructed before startAll starts their outbound
 * streams.
 */
package com.meltatra.im.server;

import com.meltatra.im.server.jso.impl.ClusterExtensionNode;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamContext;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;

class PeerServer extends S2SSession {

    /**
     * Lookup used by getPeer, keyed by username, host or remote domain; a later peer registered
     * under an existing key replaces the earlier one.
     */
    private static Hashtable _peers = new Hashtable();

    /**
     * Holds every constructed peer; broadcast and startAll iterate it while holding its own lock,
     * and its size is clusterSize.
     */
    private static HashSet _peerSet = new HashSet();

    /**
     * Computed once when the class initialises; stays null if _serverID has no value at that
     * moment.
     */
    static JID localJID = (PeerServer._serverID != null) ? 
                                        new JID(PeerServer._serverID) : null;

    protected static final StreamElement ELEMENT = 
            NMS.getDataFactory().createElementNode(
                                        ClusterExtensionNode.NAME, null);

    public static final NSI PEER_STREAM_ERROR = new NSI(
                                "streamerror", "jabber:server:pool:streamerror");

    private ServerSession inboundSession;

    protected PeerServer(String host, String username, String password, String domain,
        boolean usessl, boolean requiressl, boolean keepalive,
        boolean useDialback, boolean requireDialback) throws StreamException {
        super(host, username, password, domain, usessl, requiressl, 
                                keepalive, useDialback, requireDialback);
        Log.debug("[PeerServer] new peer created: "+username+" / "+host);
        inboundSession = null;
        // Registered under both the username and the host, so getPeer finds this peer by either.
        _peers.put(username, this);
        _peers.put(host, this);
        synchronized (_peerSet) {
            _peerSet.add(this);
        }
    }

    /**
     * Creates a peer server for a remote peer that was found through an inbound session.
     */
    protected PeerServer(JID remoteJID, ServerSession session, boolean requiressl) {
        super(remoteJID, session, requiressl);
        Log.debug("[PeerServer] new peer found: "+remoteJID);
        inboundSession = null;
        // A peer found through an inbound session is reachable only by the remote JID's domain.
        _peers.put(remoteJID.getDomain(), this);
        synchronized (_peerSet) {
            _peerSet.add(this);
        }
    }

    String getPeerID() {
        return username;
    }

    /**
     * Falls back to the superclass JID when the username does not parse as a JID.
     */
    public JID getJID() {
        try {
            return new JID(username);
        }
        catch (Exception ex) {
            Log.error("[PeerServer] serverid is not a valid JID: "+username);
          Log.printStackTrace(ex);
          return super.getJID();
        }
    }

    JID getLocalJID() {
      Log.debug("[PeerServer] localJID="+localJID);
        return localJID;
    }

    static S2SSession getPeer(String peerID) {
        Log.debug("[PeerServer] getting peer: "+peerID);
        return (S2SSession) _peers.get(peerID);
    }

    boolean isPeer() {
        return true;
    }

    void start() {
        outStream.start();
    }

    void addInbound(ServerSession s) {
        inboundSession = s;
    }

    void removeInbound(ServerSession s) {
        // The field is cleared only when it still holds this session, so removing an older session
        // after a newer addInbound keeps the newer one.
        if (inboundSession == s) {
            inboundSession = null;
        }
    }

    ServerSession getInbound() {
        return inboundSession;
    }

    public StreamEndPoint getEndPoint(StreamEndPoint origin, JID jid, boolean create) {
        StreamEndPoint ep = null;
        // A JID without a node can only be served by a remote session; with no remote session,
        // null is returned.
        if (!jid.hasNode()) {
            RemoteSession rs = NMS.getRemoteSession(jid);
            if (rs != null) {
                return rs.getEndPoint(jid, create);
            }
            else {
                Log.error("[PeerServer] trying to get a remote end point for a nodeless JID: "+jid);
                return null;
            }
        }
        else if (!NMS.isHostedDomain(jid)) {
            RemoteSession rs = NMS.getRemoteSession(jid);
            if (rs != null) {
                return rs.getEndPoint(jid, create);
            }
        }
        try {
          // A group chat sender end point takes priority over the user's own sessions.
          ep = GroupChatHandler.getActualSenderEndPoint(origin, jid);
          if (ep != null) {
              return ep;
          }

          LocalUser lu = RealmManager.getUser(jid);
          if (lu != null) {
              // An existing resource session is reused only if it is a PeerEndPoint owned by this
              // peer on its current stream; one owned by another peer is closed, and any other
              // kind is ignored.
              if (jid.hasResource()) {
                  synchronized (lu) {
                      ep = lu.getSession(jid.getResource());
                      if (ep != null) {
                          if (ep instanceof PeerEndPoint) {
                              PeerEndPoint peerEp = (PeerEndPoint) ep;
                              if (this != peerEp.getPeerServer()) {
                                  // endpoint belongs to another peer => disconnect the stale end point
                                  ep.close();
                                  ep = null;
                              } else if (!peerEp.isStreamCurrent()) {
                                  // coming from the same peer but from an older stream
                                  // so, use a new end point instead
                                  ep = null;
                              }
                          }
                          else {
                            ep = null;
                          }
                      }
                  }
                  // A new end point is created outside the user lock, added to the user, and given
                  // the user's latent listeners.
                  if (ep == null && create) {
                      ep = new PeerEndPoint(lu, jid, this);
                      lu.addSession(ep);
                      lu.reloadLatentListeners(ep);
                  }
              }
              else {
                  // A bare JID gets the user's default session, and nothing is ever created for
                  // it.
                  ep = lu.getSession();
              }
          }
        }
        catch (Exception ex) {
          // On failure, ep keeps whatever it held when the exception was thrown.
          Log.printStackTrace(ex);
        }
        return ep;
    }

    Stream getStream() {
        // Returns null before an outbound stream exists, and broadcast filters then receive that
        // null.
        return outStream != null ? outStream.getStream() : null;
    }

    static void broadcast(Packet packet) {
        broadcast(packet, null);
    }

    static int clusterSize() {
        return _peerSet.size();
    }
    
    // a packet comes from a peer when its stream declares the cluster namespace
    protected static boolean isPacketFromPeer(Packet packet) {
        StreamElement ctx =
            (StreamContext) packet.getParent();
        // The parent is cast to StreamContext, so a packet whose parent is another kind of element
        // throws here.
        if (ctx != null && ctx.getNamespaceByURI(
                "sun:xmpp:server:cluster") != null) {
            if (Log.dbgon()) {
                Log.debug("[PeerServer] from peer: "+packet);
            }
            return true;
        }
        return false;
    }

    static void broadcast(Packet packet, StreamFilter filter) {
        broadcast(packet, filter, false);
    }
    
    static void broadcast(Packet packet, StreamFilter filter, boolean catchLoop) {
        // With catchLoop set, a packet that arrived from a peer is not re-sent, which keeps it
        // from bouncing between cluster members.
        if (catchLoop && isPacketFromPeer(packet)) {
            return;
        }
        if (Log.dbgon()) {
            Log.debug("[PeerServer] broadcasting to peers: "+packet);
        }
        
        synchronized (_peerSet) {
            for (Iterator i = _peerSet.iterator(); i.hasNext();) {
                PeerServer ps = (PeerServer) i.next();
                if (filter == null || filter.accept(packet, ps.getStream())) {
                    ps.send(packet);
                }
            }
        }
    }

    static void startAll() {
        if (Log.dbgon()) {
            Log.debug("[PeerServer] connecting to peers");
        }

        synchronized (_peerSet) {
            for (Iterator i = _peerSet.iterator(); i.hasNext();) {
                PeerServer ps = (PeerServer) i.next();
                // Starts only this peer's outbound stream; peers constructed after this loop are
                // not started by it.
                ps.start();
            }
        }
    }

    public String toString() {
        return super.toString()+"-> "+remoteHost+":"+remoteServerID+
                                                " for @"+remoteDomain;
    }
}
