/*
 * Keeps one server-to-server link to a remote domain: an outbound connection built in every
 * constructor, plus a list of inbound server sessions with the newest at the front. When the class
 * loads, init reads the coserver list from the server config once. It builds a PeerServer for
 * coservers in a hosted domain, and an S2SSession for any other domain, which it registers with
 * NMS and the static domain set. startAll later starts each registered S2SSession, then the peer
 * servers. Outgoing packets leave on the outbound connection, while remote users and their end
 * points are created on demand and cached by JID node.
 */
package com.meltatra.im.server;

import java.net.InetAddress;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.StringTokenizer;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;
import org.netbeans.lib.collab.util.StringUtility;

class S2SSession implements com.meltatra.im.server.RemoteSession {
    String username;
    String password;
    /**
     * remoteServerID and remoteServerPassword are set only by the config constructor; the other
     * two constructors leave them null.
     */
    String remoteHost, remoteDomain, remoteServerID, remoteServerPassword;

    String getRemoteHost() {
        return remoteHost;
    }

    String getRemoteDomain() {
        return remoteDomain;
    }

    /**
     * TLS starts enabled and not required; only requireTLS(boolean) changes the requirement
     * afterwards.
     */
    boolean _enableTLS = true, _requireTLS = false;
    /**
     * Every constructor assigns this, and most methods below dereference it without a null check.
     */
    OutServerConnection outStream;

    boolean enableTLS() {
        return _enableTLS;
    }

    boolean requireTLS() {
        return _requireTLS;
    }

    void requireTLS(boolean b) {
        _requireTLS = b;
    }

    /**
     * Inbound server sessions, newest first; getInbound and everything built on it use element 0.
     */
    LinkedList _inboundSessions = new LinkedList();
    String outDialbackID = null;
    /**
     * Read during class initialization, before the static block runs init.
     */
    private static ServerConfig sc = ServerConfig.getServerConfig();

    /**
     * Maps a JID node to the RemoteUser made for it, so repeated lookups for the same node share
     * one user object.
     */
    private Hashtable _principals = new Hashtable();
    boolean running = true;
    boolean dialbackComplete = false;
    /**
     * Defaults to true; only the config constructor overrides it.
     */
    boolean requireDialback = true;

    private static final String COSERVERS = "iim_server.coservers";
    private static final String COSERVERS_REQUIRESSL = "iim_server.coservers.requiressl";
    private static final String SERVERID = "iim_server.serverid";
    /**
     * A coserver's keys are built as prefix + name + suffix, so the host of coserver "east" is
     * read from "iim_server.east.host".
     */
    private static final String COSERVER_PREFIX = "iim_server.";
    private static final String COSERVER_ID = ".serverid";
    private static final String COSERVER_PASSWORD = ".password";
    private static final String COSERVER_USESSL = ".usessl";
    private static final String COSERVER_ENABLESSL = ".enablessl";
    private static final String COSERVER_REQUIRESSL = ".requiressl";
    private static final String COSERVER_HOST = ".host";
    private static final String COSERVER_DOMAIN = ".domain";
    private static final String COSERVER_REQUIREDIALBACK = ".requiredialback";
    private static final String COSERVER_USEDIALBACK = ".usedialback";

    /**
     * Used when only the remote domain name is known: the host is taken to be the domain, and the
     * outbound connection gets a null host, TLS enabled, keepalive off and dialback on. Unlike the
     * other constructors, this one registers itself with NMS.
     */
    protected S2SSession(String domain, boolean requiressl) {
        remoteDomain = domain;
        // TODO: look up remoteHost
        remoteHost = domain;
        remoteServerID = null;
        remoteServerPassword = null;

        if (Log.dbgon())
            Log.debug("Creating s2s session: host=" + remoteHost + " domain="
            		+ remoteDomain + " username=" + remoteServerID
                                + " password=" + remoteServerPassword);
        outStream = new OutServerConnection(this, null, remoteDomain, true,
                requiressl, false, true);
        // Adds to the static set that getServers returns.
        _domains.add(remoteDomain);
        NMS.addRemoteSession(domain, this);
    }

    /**
     * Used when a remote server connects in first: the inbound session is recorded, and the domain
     * comes from the remote JID. It does not register with NMS.
     */
    protected S2SSession(JID remoteJID, ServerSession session,
            boolean requiressl) {
        addInbound(session);
        remoteDomain = remoteJID.getDomain();
        remoteHost = null;

        ByteChannel channel = session.getChannel();
        // Only a socket channel exposes a peer address; for any other channel the host stays null.
        if (channel instanceof SocketChannel) {
            InetAddress ina = ((SocketChannel) channel).socket().getInetAddress();
            // getHostName may trigger a reverse DNS lookup for the peer address.
            remoteHost = ina.getHostName();
        }
        remoteServerID = null;
        remoteServerPassword = null;

        if (Log.dbgon())
            Log.debug("Creating s2s session: host=" + remoteHost + " domain="
            		+ remoteDomain + " username=" + remoteServerID
                                + " password=" + remoteServerPassword);
        outStream = new OutServerConnection(this, null, remoteDomain, true,
                requiressl, false, true);
        _domains.add(remoteDomain);
    }

    protected void setOutDialbackID(String id) {
        outDialbackID = id;
    }

    /**
     * Builds a session from configured coserver settings, passing every flag through to the
     * outbound connection. Registration with NMS and the domain set is left to the caller, as init
     * does after construction.
     */
    protected S2SSession(String host, String username, String password,
            String domain, boolean enablessl, boolean requiressl,
            boolean keepalive, boolean useDialback, boolean requireDialback)
                    throws StreamException {
        remoteHost = host;
        remoteDomain = domain;
        remoteServerID = username;
        remoteServerPassword = password;
        // The debug log below masks the password, unlike the other constructors.
        this.username = username;

        this.requireDialback = requireDialback;

        if (Log.dbgon())
            Log.debug("Creating s2s session: host=" + host + " domain=" + domain
                                + " username=" + username + " password=****");
        outStream = new OutServerConnection(this, host, domain, enablessl,
                requiressl, keepalive, useDialback);
    }

    boolean requireDialback() {
        return requireDialback;
    }

    String getPeerID() {
        return remoteServerID;
    }

    /**
     * Only the config constructor can pass keepalive as true, so sessions made by the other two
     * never start here.
     */
    void start() {
        if (outStream.keepalive) {
            outStream.start();
        }
    }

    boolean isPeer() {
        return false;
    }

    public void addSubscribedUser(BaseUser buser) {
        // No-op.  Do we want to add this to the PeerSession Jabber Roster
        //  as a way to track user activity on the remote server???
    }

    /**
     * Availability depends only on the newest inbound session; outbound readiness is reported
     * separately by ready().
     */
    public boolean isAvailable() {
        ServerSession ss = getInbound();
        if (ss != null)
            return ss.isReady();
        return false;
    }
    JID getLocalJID() {
        return NMS.getJID();
    }

    /**
     * The monitor transaction is ignored; both overloads route with a null end point.
     */
    public void send(org.jabberstudio.jso.Packet packet,
            MonitorTransaction mt) {
        send(null, packet);
    }
    public void send(org.jabberstudio.jso.Packet packet) {
        send(null, packet);
    }

    /**
     * IQ results and errors, and packet errors, sent from a hosted domain go out on the outbound
     * connection as they are.
     */
    public void send(com.meltatra.im.server.StreamEndPoint conn,
                           org.jabberstudio.jso.Packet packet) {

        // A packet with a null sender or null type skips the reply path. For example, a message
        // from a hosted user is duplicated before sending, while an IQ result from the same user
        // goes out unchanged.
        org.jabberstudio.jso.Packet.Type type = packet.getType();
        JID from = packet.getFrom();
        if (from != null && NMS.isHostedDomain(from) && type != null
                && (type.equals(org.jabberstudio.jso.InfoQuery.RESULT)
                || type.equals(org.jabberstudio.jso.InfoQuery.ERROR)
                || type.equals(org.jabberstudio.jso.Packet.ERROR))) {
            // send out the replies
            outStream.send(packet);
            return;
        }

        // The copy is made by the outbound connection, with conn passed as the sender.
        Packet p = outStream.duplicate(packet, conn);

        outStream.send(p);
    }

    /**
     * Prefers the outbound JID and falls back to the newest inbound session's JID when outStream
     * is null.
     */
    public JID getJID() {
        if (outStream != null)
            return outStream.getJID();
        else if (getInbound() != null)
            return getInbound().getJID();
        else
            return null;
    }

   /**
    * The JID is never changed; the call only logs a warning naming the current outbound JID.
    */
   public void setJID(JID jid) {
       Log.warning(new StringBuffer().append("S2SSession[").append(outStream.getJID()).append(
               "] trying to set JID to ").append(jid).toString());
   }

    /**
     * The factory comes only from the newest inbound session, so it is null until a remote server
     * has connected in.
     */
    public org.jabberstudio.jso.StreamDataFactory getDataFactory() {
        if (getInbound() != null)
            return getInbound().getDataFactory();
        else
            return null;
    }

    private synchronized void _reissueWatches() {

        // TODO: rewatch all relevant remote users
        // go through sessions and rewatch appropriate subscribers
        // are we keeouot track of subscriptions for each JID here?!?!
        // Yes we should have a jabberroster with an approriate msgpool plugged
        // to it
    }

    public void close() {
        if (Log.dbgon())
            Log.debug(new StringBuffer().append("S2SSession[").append(outStream.getJID()).append("] closing").toString());
        // The outbound connection closes first; then each inbound session is removed through the
        // iterator before it is closed, which leaves the list empty.
        outStream.close();
        Iterator iter = _inboundSessions.iterator();
        while (iter.hasNext()) {
            ServerSession ss = (ServerSession) iter.next();
            iter.remove();
            ss.close();
        }
    }

    // initialize servers from config
    private final static HashSet _domains = new HashSet();
    /**
     * Set by init from the server ID setting; null when that setting is absent.
     */
    static String _serverID = null;
    private static boolean _initialized = false;
    static {
        // The static fields above are declared earlier in the text, so they are initialized before
        // init runs. If this block came first, init would meet a null _domains, and the later
        // initializers would reset _initialized and _serverID.
        init();
    }

    /**
     * Idempotent: the flag is set before any coserver is processed, so a failure partway through
     * never makes a later call rerun the loop.
     */
    public static void init() {
        if (_initialized)
            return;
        _initialized = true;
        // With the default empty list, the tokenizer yields nothing and no sessions are built.
        String servers = sc.getSetting(COSERVERS, "");
        String requiresslDefault = sc.getSetting(
                COSERVERS_REQUIRESSL, "false");
        _serverID = sc.getSetting(SERVERID, null);

        Log.warning(new StringBuffer().append("[S2SSession] server ID = ").append(_serverID).toString());

        StringTokenizer st = new StringTokenizer(servers, ",");
        while (st.hasMoreTokens()) {
            // Names are trimmed, so "a, b" yields coservers "a" and "b".
            String server = st.nextToken().trim();
            String host = sc.getSetting(COSERVER_PREFIX + server + COSERVER_HOST, null);
            String serverid = sc.getSetting(COSERVER_PREFIX + server + COSERVER_ID, "");
            String password = sc.getSetting(COSERVER_PREFIX + server + COSERVER_PASSWORD, "");
            String domain = sc.getSetting(COSERVER_PREFIX + server + COSERVER_DOMAIN, null);
            // SSL is required if either the requiressl or the usessl key is true; both fall back
            // to the global coservers.requiressl value.
            boolean requiressl = StringUtility.getBoolean(sc.getSetting(COSERVER_PREFIX
                    + server + COSERVER_REQUIRESSL, requiresslDefault))
                    || StringUtility.getBoolean(sc.getSetting(COSERVER_PREFIX
                            + server + COSERVER_USESSL, requiresslDefault));
            boolean enablessl = StringUtility.getBoolean(sc.getSetting(
                    COSERVER_PREFIX + server + COSERVER_ENABLESSL, "true"));
            boolean requireDb = StringUtility.getBoolean(sc.getSetting(
                    COSERVER_PREFIX + server + COSERVER_REQUIREDIALBACK, "true"), true);
            boolean useDb = StringUtility.getBoolean(sc.getSetting(
                    COSERVER_PREFIX + server + COSERVER_USEDIALBACK, "true"), true);

            // A missing host or ID is only logged; construction is still attempted with a null
            // host or an empty ID.
            if (host == null || host.trim().length() == 0) {
                Log.info(new StringBuffer().append("[S2SSession] Invalid or missing host for coserver: ").append(server).toString());
            }
            if (serverid.trim().length() == 0) {
                Log.info(new StringBuffer().append("[S2SSession] Invalid or missing ID for coserver: ").append(server).toString());
            }

            try {
                // A null domain never counts as hosted, so it takes the remote-domain branch.
                if (domain != null && NMS.isHostedDomain(domain)) {
                    // coservers in the same domain
                    new PeerServer(host, serverid, password, domain,
                            enablessl, requiressl, true, useDb, requireDb);
                } else {
                    // remote domain
                    S2SSession s2s = new S2SSession(host, serverid, password,
                            domain, enablessl, requiressl, false, useDb,
                            requireDb);

                    // Runs only if the constructor returns; a StreamException lands in the catch,
                    // and the loop moves on to the next coserver.
                    NMS.addRemoteSession(s2s.getRemoteDomain(), s2s);
                    _domains.add(s2s.getRemoteDomain());
                }
            } catch (Exception e) {
                Log.printStackTrace(e);
            }
        }
    }
    public static String getServerID() {
        return _serverID;
    }

    /**
     * Open the connection to all the remote or coservers for the specified
     * domain(s)
     */
    static void startAll() {

        RemoteSession rs;
        Iterator i = NMS.remoteSessionsIterator();
        while (i.hasNext()) {
            rs = (RemoteSession) i.next();
            // Other RemoteSession kinds in the NMS registry are skipped.
            if (!(rs instanceof S2SSession))
                continue; // skip direct local connection

            ((S2SSession) rs).start();

        }

        PeerServer.startAll();
    }

    static Set getServers() {
        return _domains;
    }

    /**
     * New sessions go to the front so they take priority, and an already listed session is not
     * added twice.
     */
    synchronized void addInbound(ServerSession s) {
        if (!_inboundSessions.contains(s))
            _inboundSessions.add(0, s);
    }
    synchronized void removeInbound(ServerSession s) {
        _inboundSessions.remove(s);
    }

    /**
     * Not synchronized, unlike addInbound and removeInbound.
     */
    ServerSession getInbound() {
        return _inboundSessions.isEmpty() ? null
                : (ServerSession) _inboundSessions.get(0);
    }

    OutServerConnection getOutbound() {
        return outStream;
    }

    Stream getInboundStream() {
        ServerSession ss = getInbound();

        return ss != null ? ss.getStream() : null;
    }

    public static void cleanup() {
    }

    /**
     * Preference order: the outbound stream if it is ready, then the newest inbound stream if it
     * is ready, and otherwise the outbound stream even when not ready, which may be null.
     */
    Stream getStream() {
        // maintain preference of underlying stream interface, but make sure
        // its been inited
        // exposed so it can be flushed, in the event queue after the last
        // packet of a sequence of colbined packets
        if (outStream != null && outStream.getStream() != null
                && outStream.isReady())
            return outStream.getStream();
        ServerSession ss = getInbound();
        if (ss != null && ss.getStream() != null && ss.isReady())
            return ss.getStream();

        return outStream.getStream();
    }

    boolean ready() {
        return outStream.isReady();
    }

    /**
     * This method should really be EndPoint.probe();
     */
    void probe(JID jid) {
        outStream.probe(jid);

    }

    public com.meltatra.im.server.StreamEndPoint getEndPoint(JID jid,
            boolean create) {
        // With no inbound session, sep is null, so a null jid then fails in the overload below.
        return getEndPoint(getInbound(), jid, create);
    }

    public synchronized com.meltatra.im.server.StreamEndPoint getEndPoint(
            com.meltatra.im.server.StreamEndPoint sep, JID jid, boolean create) {
        // A null jid requires a non-null sep, whose JID is used instead.
        if (jid == null)
            jid = sep.getJID();

        // A nodeless JID such as a bare server address has no user, so the given end point is
        // returned unchanged.
        if (!jid.hasNode()) {
            Log.info(new StringBuffer().append("[S2SSession] trying to get a remote end point for a nodeless JID: ").append(jid).toString());
            return sep;
        }

        // The RemoteUser is created and cached even when create is false; only the end point
        // depends on create.
        com.meltatra.im.server.RemoteUser bu = (com.meltatra.im.server.RemoteUser) _principals.get(jid.getNode()
                .toString());
        if (bu == null) {
            bu = new com.meltatra.im.server.RemoteUser(jid.getNode(), jid.getDomain(), this);
            _principals.put(jid.getNode(), bu);
        }
        com.meltatra.im.server.RemoteEndPoint rep;
        // With a resource, a new end point is registered with the user, and the user's latent
        // listeners are attached to it. Without a resource, a newly created end point is returned
        // but not added to the user.
        if (jid.hasResource()) {
            rep = (com.meltatra.im.server.RemoteEndPoint) bu.getSession(jid.getResource());
            if (rep == null && create) {
                rep = new com.meltatra.im.server.RemoteEndPoint(bu, jid);
                bu.addSession(rep);
                // add latent listeners
                bu.reloadLatentListeners(rep);
            }
        } else {
            rep = (com.meltatra.im.server.RemoteEndPoint) bu.getSession();
            if (rep == null && create) {
                rep = new com.meltatra.im.server.RemoteEndPoint(bu, jid);
            }
        }

        return rep;
    }

    BaseUser getPrincipal(String uid) {
        // The string is parsed as a JID before the lookup.
        return getPrincipal(new JID(uid));
    }

    /**
     * Same lazy creation as in getEndPoint, but this method is not synchronized.
     */
    public BaseUser getPrincipal(JID jid) {
        BaseUser bu = (BaseUser) _principals.get(jid.getNode());
        if (bu == null) {
            bu = new com.meltatra.im.server.RemoteUser(jid.getNode(), jid.getDomain(), this);
            _principals.put(jid.getNode(), bu);
        }

        return bu;
    }

    /**
     * duplicate and seal both return a plain copy and ignore the sender.
     */
    public Packet duplicate(Packet p, Object sender) {
        return (Packet) p.copy();
    }

    public Packet seal(Packet p) {
        return (Packet) p.copy();
    }

    public void processSunAttachPacket(Packet packet, JID remoteJID,
                                       String type) {
        // TODO: Need to implement for IM related scenario
    }
    public void processIBBPacket(Packet packet, JID remoteJID, StreamElement mime) {}
    public void processIBBOpenPacket(JID remoteJID, String sid) {}

    /**
     * Two sessions are equal when their remote domains match without regard to case.
     */
    public boolean equals(Object o) {
        if (o instanceof S2SSession)
            return remoteDomain.equalsIgnoreCase(((S2SSession) o).getRemoteDomain());
	return false;
    }

}
