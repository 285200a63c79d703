/*
 * Runs one XMPP connection over a byte channel: the constructors wire a jso Stream to the channel,
 * and when the peer's stream header arrives, statusChanged calls openOutboundStream. That method
 * picks a client, server-to-server or component dispatcher from the header's namespace, answers
 * with a header and a feature list, and then reads input. Each received packet reaches
 * packetTransferred, which passes it to the chosen dispatcher, while outgoing packets pass through
 * sendNow, which applies the user's privacy list. The authentication flags and the SASL lock use
 * this object's monitor, so validate can block in completeAuthentication until a login in progress
 * ends. Several close paths (close, disconnected, a delayed close after a stream error, handshake
 * failure) all end in _close.
 */
package com.meltatra.im.server;

import com.meltatra.im.server.util.LRUCache;
import com.meltatra.im.server.util.LazyDate;
import com.meltatra.im.server.util.SecureByteChannel;
import com.meltatra.im.server.util.SecureByteChannelListener;
import com.sun.im.provider.Realm;
import com.sun.im.provider.SASLRealm;
import com.sun.im.provider.SASLServerProvider;
import com.sun.im.provider.SessionHandle;
import com.sun.im.service.util.StringUtility;

import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.util.Map;
import java.util.TimerTask;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamContext;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamError;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.StreamFeatureset;
import org.jabberstudio.jso.event.PacketEvent;
import org.jabberstudio.jso.event.PacketListener;
import org.jabberstudio.jso.event.StreamStatusEvent;
import org.jabberstudio.jso.event.StreamStatusListener;
import org.jabberstudio.jso.event.StreamStatusSetListener;
import org.jabberstudio.jso.io.src.ChannelStreamSource;
import org.jabberstudio.jso.sasl.SASLAuthPacket;
import org.jabberstudio.jso.sasl.SASLMechanismsFeature;
import org.jabberstudio.jso.tls.StartTLSFeature;
import org.jabberstudio.jso.x.core.AuthStreamFeature;
import org.jabberstudio.jso.x.core.BindQuery;
import org.jabberstudio.jso.x.core.SessionQuery;
import org.netbeans.lib.collab.util.BufferedByteChannel;

/**
 * Registers itself as the stream's packet and status listener and as the secure channel's
 * handshake listener, so most of its work happens inside those callbacks.
 */
public class ClientSession extends StreamEndPoint implements Runnable,
 PacketListener, StreamStatusListener, EndPointListener,
 SecureByteChannelListener,StreamStatusSetListener,SASLEndPoint {
    /**
     * Configuration keys read once in the static initializer; each is looked up with "true" as the
     * value used when the setting is absent.
     */
    private static final String usesaslName = "iim_server.usesasl";
    private static final String useTLSName = "iim_server.usetls";
    private static final String allowJabberAuthName =
     "iim_server.jabberauth.allow";
    private static final String allowJabberAuthNamePlain =
     "iim_server.jabberauth.allow.plain";
    /**
     * Class-wide SASL default; each instance copies it into useSASL when constructed, so later
     * per-session changes in openOutboundStream leave other sessions alone.
     */
    static boolean _useSASL = true;
    /**
     * Gates advertising the legacy auth feature; the plain flag below lets it be offered before
     * TLS is active.
     */
    private static boolean jabberAuthEnabled = true;
    private static boolean jabberAuthPlainEnabled = true;
    boolean useSASL = _useSASL;
    /**
     * Starts from the server's StartTLS setting; init clears it for channels that are not
     * SecureByteChannel, and openOutboundStream clears it for streams without version 1.0.
     */
    boolean useTLS = SSLContextManager.useStartTLS();
    /**
     * Dispatcher for received packets; openOutboundStream swaps in the server-to-server or
     * component dispatcher when the peer's namespace calls for it.
     */
    ClientPacketDispatcher rq = NMS.get().getClientPacketDispatcher();
    String sessionID;
    ServerSocketListener _serverSocketListener;
    /**
     * Set by openOutboundStream; statusChanged uses it to tell the first inbound open from a later
     * reopen after the stream was reset.
     */
    private boolean _opened = false;
    boolean _started = false;
    /**
     * Read and set under this object's monitor so only the first sendUnavailable call does any
     * work.
     */
    private boolean sendUnavailableCalled = false;
    /**
     * Maps a message sender's bare JID to the Boolean privacy result, so repeated messages from
     * one sender skip re-evaluation until cleared.
     */
    private LRUCache _privacyResults = new LRUCache();
    /**
     * Opaque token passed to the socket listener when the channel is closed; _close takes it and
     * nulls it under lock.
     */
    private Object _selectionKey;
    /**
     * True from startTLS until the handshake completes or fails; close skips writing the outbound
     * stream end while it is set.
     */
    boolean handshakeInProgress = false;
    private SASLServerProvider saslProvider = null;
    boolean _authenticating=false; // to prevent a relogin while in progress
    /**
     * Cleared through setSASLAuthenticating, which wakes any thread waiting in
     * completeAuthentication.
     */
    boolean _saslauthenticating=false;
    private boolean denyJabberAuth = false;
    /**
     * Guarded by this object's monitor; acquire and release never wait, they throw
     * IllegalStateException on a double acquire or release.
     */
    private boolean saslLocked = false;
    
    static {
        // Read properites of the configuration
        ServerConfig sc = ServerConfig.getServerConfig();
        String valStr = sc.getSetting(usesaslName, "true");
        _useSASL = StringUtility.getBoolean(valStr, true);
        Log.debug("[ClientSession static] _useSASL : "+_useSASL);
        valStr = sc.getSetting(allowJabberAuthName, "true");
        jabberAuthEnabled = StringUtility.getBoolean(valStr, true);

        valStr = sc.getSetting(allowJabberAuthNamePlain, "true");
        jabberAuthPlainEnabled = StringUtility.getBoolean(valStr, true);

        // Runs after _useSASL is read because it can only switch SASL off, never on.
        initialiseSASL();
    }
    
    /**
     * SASL stays on only if the configured realm is a SASLRealm, since initFeatures casts the
     * realm to SASLRealm to list mechanisms; otherwise the class default is cleared for every
     * session made afterwards.
     */
    private static void initialiseSASL() {        
        if(!_useSASL){
            return;
        }
        Realm r = RealmManager.getRealm();
        if(!(r instanceof SASLRealm)){
            Log.debug("[initialiseSASL] !SASLRealm : "+r);
            _useSASL = false;
            return ;
        }        
    }
    /**
     *  subclass constructor
     */
    protected ClientSession() throws StreamException {
    }
    
    /**
     * Order matters: the channel is stored first, TLS is disabled when the channel cannot secure
     * itself, and listeners are attached before connect so this object receives the stream's
     * events from the start.
     */
    protected void init(ByteChannel channel) throws StreamException {
        setChannel(channel);
        if(!(channel instanceof SecureByteChannel)){
            useTLS = false;
        }
        setStream(jso.createStream("jabber:client"));
        setListeners();
        // Provisional sender of the server's outbound stream; openOutboundStream replaces it with
        // the hosted domain or keeps the server JID for components.
        getStream().getOutboundContext().setFrom(new JID(NMS.getName()));
        ChannelStreamSource css = new ChannelStreamSource(channel);
        getStream().connect(css);
        // Creation time and last activity begin equal; process moves lastActivity forward after
        // each read.
        createTime = lastActivity = LazyDate.getTime();
    }
    
    /**
     * The monitor connection may be null; every later use checks for that before counting bytes or
     * reporting a close.
     */
    protected ClientSession(ByteChannel channel, MonitorConnection con)
    throws StreamException {
        _MConnection = con;
        init(channel);
    }
    
    /**
     *  Create a new session
     */
    protected ClientSession(ByteChannel channel) throws StreamException {
        this(channel, null);
    }
    
    /**
     *  Create session. This is used when you need to tell
     *  the session who to notify when dead.
     */
    protected ClientSession(ServerSocketListener selector,
     ByteChannel channel, MonitorConnection con) throws StreamException {
        // Keeping the socket listener lets _close ask it to close the channel through the stored
        // selection key.
        _MConnection = con;
        _serverSocketListener = selector;
        init(channel);
    }
    
    /**
     * Builds the stream features offered to the peer. Once a user is attached only bind and
     * session are listed; before that it may offer STARTTLS, SASL mechanisms and legacy auth, and
     * returns null when neither TLS nor SASL is enabled. Example: TLS on, not yet negotiated,
     * plain legacy auth off: starttls and the non-TLS mechanism list go out without auth; after
     * the handshake and stream reopen, starttls is left out and auth is added.
     */
    private StreamFeatureset initFeatures() {
        // advert features
        StreamFeatureset FSN = null;
        if (authenticated()) { // if authed, send bind/session
            FSN = (StreamFeatureset)getDataFactory().createPacketNode(
             StreamFeatureset.NAME, StreamFeatureset.class);
            if (null != FSN) {
                FSN.addElement(BindQuery.NAME);
                FSN.addElement(SessionQuery.NAME);
            }
        } else {
            if(useTLS || useSASL) {
                StreamFeatureset fs = (StreamFeatureset)getDataFactory()
                .createPacketNode(StreamFeatureset.NAME,
                StreamFeatureset.class);
                // add starttls and/or sasl
                if(useTLS && !usingTLS()) {
                    StartTLSFeature tlsFN = (StartTLSFeature)getDataFactory()
                    .createElementNode(StartTLSFeature.NAME,
                     StartTLSFeature.class);
                    fs.add(tlsFN);
                }
                // serverSession is set by openOutboundStream for server-to-server streams, which
                // never get SASL or legacy auth features.
                if(useSASL == true && serverSession == false) {
                    SASLMechanismsFeature saslFN =
                     (SASLMechanismsFeature)getDataFactory().createElementNode(
                     SASLMechanismsFeature.NAME,
                     SASLMechanismsFeature.class);
                    if(saslFN == null) {
                        if(Log.dbgon())
                            Log.debug("[Session] saslFN is null");
                    } else {
                        SASLRealm saslRealm = (SASLRealm)RealmManager.getRealm();
                        // The mechanism list may differ depending on whether the channel already
                        // uses TLS.
                        String[] saslMechanisms =
                        saslRealm.getSupportedMechanisms(usingTLS());
                        for(int count = 0; count < saslMechanisms.length;
                         count++) {
                            saslFN.addMechanismName(saslMechanisms[count]);
                        }
                        fs.add(saslFN);
                    }
                }
                // Legacy auth is offered only to client streams, and only when plain use is
                // allowed or TLS is already active.
                if (jabberAuthEnabled && !serverSession && (jabberAuthPlainEnabled
                 || usingTLS())) {
                    AuthStreamFeature authFN =
                     (AuthStreamFeature)getDataFactory().createElementNode(
                     AuthStreamFeature.NAME,
                     AuthStreamFeature.class);
                    if (null != authFN)
                        fs.add(authFN);
                }
                FSN = fs;
                if(Log.dbgon())Log.debug("useTLS : "+useTLS);
                if(Log.dbgon()) Log.debug("useTLS1 : "+
                 SSLContextManager.useStartTLS());
                if(Log.dbgon()) Log.debug("useSASL : "+useSASL);
            }
        }
        if(Log.dbgon())  Log.debug("FSN : "+FSN);
        return FSN;
    }
    
    private void setListeners() {
        Stream stream = getStream();
        if (null != stream) {
            stream.addPacketListener(this);
            stream.addStreamStatusListener(this);
        }
    }
    
    boolean isStarted() {
        return _started;
    }
    
    /*
     *  Opens the outbound stream header, e.g.:
     *  <stream:stream
     *  xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'
     *  id='...' from='...'>
     *  adding version='1.0' when the client asked for XMPP 1.0
     */
    private void openOutboundStream() throws StreamException {
        Stream stream = getStream();
        StreamContext inCtx = stream.getInboundContext();
        StreamContext outCtx = stream.getOutboundContext();
        boolean useXMPPV1 = true;
        
        // Only an exact version of "1.0" keeps SASL and TLS; a missing or other version switches
        // both off for this session, so initFeatures returns null until a user is attached.
        String xmppVers = inCtx.getAttributeValue("version");
        if (xmppVers != null && xmppVers.equals("1.0")) {
            useXMPPV1 = true;
            if(useSASL || useTLS) {
                outCtx.setVersion("1.0");
            }
            if(Log.dbgon())  Log.debug("[Session] expecting SASL support from client");
        } else {
            useXMPPV1 = false;
            useSASL = useTLS=false;
        }
        Log.debug("[Session] opened.");
        
        // This is important when speaking server protocol,
        //run with localhost/vhost
        boolean handleOutCtxFrom = true;
        // Set before the namespace checks, so even a stream rejected below is treated as already
        // opened by statusChanged.
        _opened = true;
        // Server-to-server stream: the reply keeps the jabber:server namespace and gets a fresh
        // stream id.
        if (checkNamespace(inCtx, "jabber:server", null)) {
            String id = inCtx.getAttributeValue("id");
            if (Log.dbgon()) Log.debug("[Session] Incoming server id: " + id);
            outCtx.addNamespace(null, "jabber:server");
            outCtx.setID(NMS.getUniqueID());
            
            // Dialback is required unless the known remote session says otherwise
            JID from = inCtx.getFrom();
            RemoteSession s2s = NMS.getRemoteSession(from);
            // Dialback is required by default; only a known S2SSession for the sender's JID can
            // relax it.
            boolean requireDialback = true;
            if (s2s instanceof S2SSession) {
                requireDialback = ((S2SSession)s2s).requireDialback();
            }
            if (requireDialback) {
                if (!checkNamespace(inCtx, "jabber:server:dialback", "db")) {
                    Log.info("Dialback namespace not present: stopping the connection");
                    // The stream is refused without opening outbound or sending features.
                    sendStreamError("invalid-namespace");
                    return;
                }
                outCtx.addNamespace("db", "jabber:server:dialback");
            }
            
            // Rewrite the server session JID to be the incoming origin
            setJID(inCtx.getFrom());
            serverSession = true;
            rq = NMS.get().getS2SPacketDispatcher();
        } else if (checkNamespace(inCtx, "jabber:component:accept", null)) {
            outCtx.removeNamespace(null, "jabber:client");
            outCtx.addNamespace(null, "jabber:component:accept");
            rq = NMS.get().getComponentPacketDispatcher();
            outCtx.setFrom(NMS.getJID());
            handleOutCtxFrom = false;
            outCtx.setID(NMS.getUniqueID());
        } else if (checkNamespace(inCtx, "jabber:client", null) ||
                null == inCtx.getNamespaceURI()) {
                    // We're good. fall through
                    if (Log.dbgon())
                        Log.debug("[Session] Opening client session to " +
                                inCtx.getTo());
                    outCtx.setID(NMS.getUniqueID());
                } else {
                    // unknown namespace. invalid-namespace stream error
                    Log.info("[Session] Unknown namespace " +
                            inCtx.getNamespaceURI() + " , dropping stream");
                    sendStreamError("invalid-namespace");
                    return;
                }
                
                // Picks the domain to answer from: the requested "to" as a bare JID, or the server
                // JID when "to" is absent. Example: to "example.org" that is hosted stays
                // "example.org"; if it is not hosted, or domains are ignored, the server name is
                // used instead.
                if (handleOutCtxFrom) {
                    JID to = inCtx.getTo();
                    if (null == to) {
                        to = NMS.getJID();
                    }
                    // Rewrite the `from` with the corresponding bare JID and set
                    // the host-name for the session
                    String domain = AbstractHandler.bareJID(to).toString();
                    if (RealmManager.ignoreDomains() ||
                            !RealmManager.isHostedDomain(domain)) {
                        domain = NMS.getName();
                    }
                    // Domain-only JID with empty node and resource.
                    JID domainJid = new JID("", domain, "");
                    outCtx.setFrom(domainJid);
                    setHostedDomainName(domain);
                }
                
                if (Log.dbgon()) Log.debug("[Session] opening outbound");
                // The outbound header must be written before the feature list sent right after it.
                stream.openOutbound();
                if (Log.dbgon()) Log.debug("[Session] opened outbound");
                
                StreamFeatureset FSN = initFeatures();
                if (null != FSN) stream.send(FSN);
                
                Log.debug("[Session] opened.");
                // Reads any further input on the current thread; statusChanged also queues this
                // session on the worker after this returns.
                process();
    }
    
    /**
     * Only logs the authentication state; any failure while doing so closes the session. Called
     * after a TLS handshake or SASL success.
     */
    public void resetSession(){
        try{
            Log.debug("[Session.resetSession] authenticated : "+
             authenticated());
        } catch(Exception e){
            Log.printStackTrace(e);
            close();
        }
    }
    
    /**
     * For received packets, "log" elements are written to the server log by their type and not
     * dispatched; all other packets, error packets included, go to the dispatcher. Sent packets
     * are only logged. Exceptions are logged and swallowed so they do not reach the stream.
     */
    public void packetTransferred(PacketEvent event) {
        try {
            Packet packet = event.getData();
            if (event.getType().equals(PacketEvent.RECEIVED)) {
                Packet.Type ptype = packet.getType();
                
                if (packet.getLocalName().equals("log")) {
                    String msg = packet.normalizeText();
                    if (ptype != null) {
                        String sptype = ptype.toString();
                        if (sptype.equals("error")) {
                            
                            Log.error("Session[" + this.getJID() +
                            "] remote-log: " + msg);
                            return;
                        } else if (sptype.equals("warn")) {
                            
                            Log.warning("Session[" + this.getJID() +
                            "] remote-log: " + msg);
                            return;
                        } else if (sptype.equals("info")) {
                            Log.info("Session[" + this.getJID() +
                            "] remote-log: " + msg);
                            return;
                        }
                        // Any other non-null type is logged at debug level only; a log element
                        // with no type is dropped silently.
                        if (Log.dbgon()) {
                            Log.debug("Session[" + this.getJID() +
                            "] remote-log: " + msg);
                        }
                    }
                    return;
                }
                
                if (Log.xferon()) {
                    // password shouldn't appear in log file.
                    boolean printPacket = true;
                    // Set requests carrying auth, SASL or registration payloads are kept out of
                    // the transfer log, as are SASL auth packets below.
                    if (InfoQuery.SET.equals(ptype)) {
                        // login and registration packets are not logged
                        if (packet.getExtension("jabber:iq:auth") != null ||
                                packet.getExtension("urn:ietf:params:xml:ns:xmpp-sasl") !=
                                null || packet.getExtension("jabber:iq:register") !=
                                null) {
                                    printPacket = false;
                                }
                    }
                    if (printPacket && !(packet instanceof SASLAuthPacket)) {
                        Log.xfer("[" + this.getJID() + "] Received:" +
                         getIBBDataCleanedPacket(packet));
                    }
                }
                if (ptype != null && ptype.equals(Packet.ERROR)) {
                    if (Log.dbgon())
                        Log.debug("Session[" + this.getJID() +
                        "] This is an error packet");
                } else {
                        if (Log.dbgon())
                            Log.debug("Session[" + this.getJID() +
                            "] processing request");
                }
                    // Error packets are dispatched as well; the branch above only chooses the
                    // debug message.
                    rq.handle(this, packet);
                    
            } else {
                if (Log.xferon())
                    Log.xfer("[" + this.getJID() + "] Sent:" +
                     getIBBDataCleanedPacket(packet));
            }
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
    }
    
    /**
     * Runs at most once per session. If the user's last presence exists and is not unavailable, an
     * unavailable presence is dispatched as if the client had sent it, so contacts see the user
     * leave.
     */
    protected void sendUnavailable() {
        synchronized (this) {
            if (sendUnavailableCalled)
                return;
            sendUnavailableCalled = true;
        }

        Presence p = getPresence();
        if (Log.dbgon()) {
            Log.debug("Session[" + this.getJID() + "] DEBUG sendUnavailable " +
             "p=" + p);
        }
        if ((p != null) && !p.UNAVAILABLE.equals(p.getType())) {
            if (Log.dbgon()) {
                Log.debug("Session[" + this.getJID() +
                "] sending unavailable presence on behalf of user");
            }

            p = getUnavailablePresence();
            rq.handle(this, p);
        }
    }
    
    /*
     *  Control state of the session
     */
    public void statusChanged(StreamStatusEvent event) {
        StreamContext sc = event.getContext();
        if (sc.isInbound()) {
            if (Log.dbgon())
                Log.debug("Session[" + this.getJID() + "] inbound status changed from "
                 + event.getPreviousStatus() + " to " + event.getNextStatus());
        } else {
            if (Log.dbgon())
                Log.debug("Session[" + this.getJID() + "] outbound status changed from "
                 + event.getPreviousStatus() + " to " + event.getNextStatus());
        }

        if (sc.isInbound() &&
         event.getNextStatus().equals(Stream.OPENED)) {
            if(!_opened) {
                // The outbound header is written only if it is not already open.
                if (!getStream().getOutboundStatus().isOpened()) {
                    try {
                        openOutboundStream();
                    } catch (Exception e) {
                        Log.printStackTrace(e);
                        // The close is queued on the worker rather than run inside this listener
                        // callback.
                        getWorker().addRunnable(new Runnable() {
                            public void run() {
                                ClientSession.this._close();
                            }
                        });
                        return;
                    }
                }
                // Queued even when the outbound side was already open, so input keeps being read.
                getWorker().addRunnable(this);
            } else {
                try{
                    Stream stream = getStream();
                    stream.openOutbound();
                    StreamFeatureset FSN = initFeatures();
                    if (null != FSN) stream.send(FSN);
                } catch(Exception e){
                    Log.printStackTrace(e);
                }
            }
        }
        
        if (sc.isInbound() &&
         event.getNextStatus().equals(Stream.DISCONNECTED)) {
            try {
                // A session without a user never logged in, so there is no presence to retract or
                // session to remove.
                if (user != null) {
                    sendUnavailable();
                    user.removeSession(this);
                }
            } catch (Exception e) {
                Log.printStackTrace(e);
            }
            
            if (_MConnection != null) {
                _MConnection.reset();
            }
        }
    }
    
    // statusSet is invoked when we call reset on stream
    public void statusSet(StreamStatusEvent event) {
        StreamContext sc = event.getContext();
        if (sc.isInbound()) {
            if (Log.dbgon())
                Log.debug("Session[" + this.getJID() +
                 "] inbound status reset from "
                 + event.getPreviousStatus() + " to " + event.getNextStatus());
        } else {
            if (Log.dbgon())
                Log.debug("Session[" + this.getJID() +
                 "] outbound status reset from "
                 + event.getPreviousStatus() + " to " + event.getNextStatus());
        }
    }

    /**
     * Caches the privacy evaluation result for a sender.
     */
    void recordPrivacyResult(JID subject, boolean b) {
        synchronized (_privacyResults) {
            _privacyResults.put(subject, b ? Boolean.TRUE : Boolean.FALSE);
        }
    }
    
    /** 
     *  this ClientSession method is called when we
     *  need to forget/clear privacy list info.
     */
    void clearPrivacyResults() {
        synchronized (_privacyResults) {
            _privacyResults.clear();
        }
    }

    /*
     *  Method which evaluates if the session can send the packet or not.
     *  Forwards to base fn if can send, else returns false after logging.
     */
    public boolean sendNow(Packet packet) throws StreamException {
        if (getUser() instanceof LocalUser) {
            LocalUser lu = (LocalUser)getUser();
            StreamElement roster = null;
            
            try {
                boolean b = true;
                
                roster = lu.getRoster(this, false);
                
                JID subject = AbstractHandler.bareJID(packet.getFrom());
                if ((packet instanceof Message) && (subject != null)) {
                    Boolean bool;
                    synchronized (_privacyResults) {
                        bool = (Boolean)_privacyResults.get(subject);
                    }
                    if (bool != null) {
                        b = bool.booleanValue();
                    } else {
                        b = PrivacyHandler.evaluate(
                            packet, 
                            (LocalUser)getUser(), 
                            getActivePrivacyList(), 
                            true);
                        recordPrivacyResult(subject, b);
                    }
                } else {
                    b = PrivacyHandler.evaluate(
                        packet, 
                        (LocalUser)getUser(), 
                        getActivePrivacyList(), 
                        true); 
                }

                // Cleared before releasing so the catch block does not release the roster a second
                // time.
                roster = null;
                lu.releaseRoster();
                
                if (!b) {
                    Log.info("Session[" + this.getJID() +
                     "] privacy enforced - packet dropped: " + packet);
                    return false;
                }
            } catch (Exception e) {
                // ignore failure to lock
                if (roster != null) {
                    lu.releaseRoster();
                    Log.info("Session[" + this.getJID() +
                     "] privacy evaluation failed - packet dropped: " + packet);
                    return false;
                }
            }
        }
        // Other user types, or no user, skip privacy checks.
        return super.sendNow(packet);
    }
    
    /**
     * Worker job that reads pending input; when the worker queue is full it yields to give other
     * jobs a turn.
     */
    public void run() {
        if (Log.dbgon()) Log.debug("ClientSession started process()");
        process();
        if (getWorker().isFull()) {
            Log.info("Job queue is at or beyond capacity: " + getWorker().backlog());
            Thread.yield();
        }
        if (Log.dbgon()) Log.debug("ClientSession finished process()");
    }
    
    /**
     * Reads input only while the inbound side is connected, otherwise treats the connection as
     * gone. After a read, bytes counted by the buffered or multiplex channel are reported to the
     * monitor and the counter reset, so each read is counted once.
     */
    public void process() {
        Stream stream = getStream();
        if ((null != stream) && stream.getInboundStatus().isConnected()) {
            try {
                Log.debug("Session[" + this.getJID() + "] processing input");
                stream.process();

                if (_MConnection != null) {
                    ByteChannel fchannel = getChannel();

                    if(fchannel instanceof BufferedByteChannel){
                        BufferedByteChannel temp = (BufferedByteChannel) fchannel;
                        _MConnection.bytesRead(temp.getReadCount());
                        temp.resetReadCount();
                    } else if(fchannel instanceof MultiplexChannel){
                        MultiplexChannel temp = (MultiplexChannel) fchannel;
                        _MConnection.bytesRead(temp.getReadCount());
                        temp.resetReadCount();
                    }
                }
                lastActivity = LazyDate.getDate().getTime();
                
                if (Log.dbgon())
                    Log.debug("Session[" + this.getJID() + "] processed input");
            } catch (StreamException e) {
                Log.printStackTrace(e);
                close();
            }
            
        } else {
            if (Log.dbgon())
                Log.debug("Session[" + this.getJID() +
                "] not connected...not processing input");
            disconnected();                
        }
    }
    
    /**
     * A session counts as authenticated as soon as a user is attached.
     */
    public boolean authenticated() {
        return (user != null);
    }
    
    protected void sendStreamError(StreamError err) {
        try {
            getStream().send(err);
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
        // Closing is deferred by 1000 ms instead of happening right after the error is handed to
        // the stream.
        ThreadPoolManager.schedule(new DelayedClose(), 1000);
    }
    
    /**
     * Ends the outbound stream unless a TLS handshake is in progress, tells the monitor, then
     * releases everything through _close; failures writing the stream end are ignored.
     */
    public void close() {
        if (!handshakeInProgress) {
            try {
                getStream().closeOutbound();
            } catch (StreamException e) {
                // ignore
            }
        }
        if(_MConnection != null)
            _MConnection.closed();
        _close();
    }
    
    /**
     * The provider is detached before being closed, so a second call finds null and closes
     * nothing.
     */
    protected synchronized void closeSASLProvider() {
        SASLServerProvider p = getSASLProvider();
        setSASLProvider(null);
        if (null != p) {
            p.close();
        }
    }
    
    /**
     * Base call from the underlying socket channel.
     */
    public void disconnected() {
        destroySessionHandle();
        closeSASLProvider();
        _close();
    }
    
    /**
     * Common cleanup shared by every close path: base-class state, the stream and its listeners,
     * then the channel.
     */
    private void _close() {
        // Clean-up common resources
        super.disconnected();
        
        // This base call does the close
        try {
            getStream().disconnect();
            getStream().removePacketListener(this);
            getStream().removeStreamStatusListener(this);
        } catch (StreamException e) {
            Log.printStackTrace(e);
        }
        
        // Clean out the socket channel.
        Object k;
        // Taking and clearing the key under lock lets only the first of several close paths close
        // the channel; later calls log that it was already closed.
        synchronized (this) {
            k = _selectionKey;
            _selectionKey = null;
        }
        if (_serverSocketListener != null && k != null) {
            _serverSocketListener.closeChannel(k);
            _serverSocketListener = null;
            if (Log.dbgon()) {
                Log.debug("Session[" + this.getJID() + "] closed, channel=" +
                 getChannel());
            }
        } else {
            if (Log.dbgon()) {
                Log.debug("Session[" + this.getJID() +
                 "] already closed, channel=" + getChannel());
            }
        }
    }
    
    public void setSelectionKey(Object o) {
        _selectionKey = o;
    }
    
    public Object getSelectionKey() {
        return _selectionKey;
    }
    
    public String getSessionID() {
        return sessionID;
    }
    
    /**
     * Packets arriving before the inbound stream is open pass unchecked. Otherwise it waits for
     * any login in progress, rejects packets from a session with no user, and ends the stream when
     * there is no session handle and the user's SSO refresh fails.
     */
    boolean validate(Packet packet) {
        Stream stream = getStream();
        if ((stream != null) && !stream.getInboundStatus().isOpened()) {
            return true;
        }
        completeAuthentication();
        
        if (!authenticated() || getUser() == null) {
            Log.error("unknown> issued command without logging on first");
            sendStreamError("not-authorized");
            return false;
        }
        
        if (null == getSessionHandle() && !SSO.refresh(getUser())) {
            Log.info("session expired: " + getUser().getUID());
            sendStreamError("connection-timeout");
            return false;
        } else {
            return super.validate(packet);
        }
    }
    
    /**
     * Returns the channel's result for starting the server side of TLS; completion or failure
     * comes back through the handshake callbacks below.
     */
    boolean startTLS(ByteBuffer bb) {
        if(getChannel() instanceof SecureByteChannel) {
            Log.debug("Session[" + this.getJID() + "] Starting TLS nego");
            // Set before the handshake starts so close does not write a stream end during it.
            handshakeInProgress = true;
            return ((SecureByteChannel)getChannel()).startServer(bb, this);
        } else {
            Log.warning("Session[" + this.getJID() +
             "] invoking start-tls on no secure session");
            return false;
        }
    }
    
    boolean usingTLS() {
        if (channel instanceof SecureByteChannel) {
            return ((SecureByteChannel)channel).usingTLS();
        } else {
            return false;
        }
    }
    
    public void securityHandshakeComplete() {
        handshakeInProgress = false;
        try {
            // After TLS the client starts a new stream, so the old stream state is dropped; any
            // failure closes the session.
            getStream().drop();
            resetSession();
        } catch (Exception e) {
            Log.printStackTrace(e);
            _close();
        }
    }
    
    public void securityHandshakeFailed() {
        handshakeInProgress = false;
        _close();
    }
    
    /**
     * Scheduled by sendStreamError; ends the outbound stream if there is one, then runs the common
     * cleanup.
     */
    class DelayedClose extends TimerTask {
        public void run() {
            try {
                Stream stream = getStream();
                if (null != stream) {
                    stream.closeOutbound();
                }
                _close();
            } catch (Exception e) {
                Log.printStackTrace(e);
            }
        }
    }
    public String toString(){
        return this.getClass() + " " + this.getJID();
    }
    /**
     *  Returns the saslProvider.
     *  @return SASLServerProvider
     */
    public SASLServerProvider getSASLProvider() {
        return saslProvider;
    }
    
    /**
     *  Sets the saslProvider.
     *  @param saslProvider The saslProvider to set
     */
    public void setSASLProvider(SASLServerProvider saslProvider) {
        this.saslProvider = saslProvider;
    }
    
    /**
     * notify wakes a single waiter; completeAuthentication re-checks both flags in its loop before
     * returning.
     */
    public synchronized void setAuthenticating(boolean b){
        _authenticating=b;
        notify();
    }
    
    public synchronized void setSASLAuthenticating(boolean b){
        _saslauthenticating=b;
        notify();
    }
    
    public boolean isSASLAuthenticating(){
        return _saslauthenticating;
    }
    
    public boolean isDenyJabberAuth() {
        return denyJabberAuth;
    }
    
    public void setDenyJabberAuth(boolean b) {
        this.denyJabberAuth = b;
    }
    
    /**
     * Blocks while either a legacy or a SASL login is in progress. Interruptions are swallowed and
     * the wait resumes, so it returns only once both flags are false.
     */
    public synchronized void completeAuthentication(){
        if(!_authenticating && !_saslauthenticating)
            return;
        while(_authenticating || _saslauthenticating) {         
            try{
                wait();
            } catch (Exception e) {            
            }
        }
    }
    
    /**
     * Claims the SASL flag without waiting; a second acquire before release throws.
     */
    public void acquireSASLLock() throws IllegalStateException {
        synchronized (this) {
            if (saslLocked)
                throw new IllegalStateException("Already locked");
            else saslLocked = true;
        }                
    }
    
    public void releaseSASLLock() throws IllegalStateException {
        synchronized (this) {
            if (saslLocked == false)
                throw new IllegalStateException("Not locked");
            else saslLocked = false;
            
        }                
    }
    /**
     * Same step as after a TLS handshake: the session is reset for the client's new stream.
     */
    public void saslAuthSuccess() {
        resetSession();        
    }
    
    public boolean isAuthenticated() {
        return (this.getUser() != null);
    }
    
    /**
     * Public entry point to the base-class error reply.
     */
    public void sendError(Packet packet, PacketError.Type type,
           String condition, String message) {
       super.sendError(packet,type, condition,message);
    }
    
    public void  sendResult(Packet reqPkt,
          StreamElement resultNode) {
        super.sendResult(reqPkt,resultNode);
    }
    
    
    /**
     * The new JID is set before the session is added to the user, so the user sees the bound
     * address.
     */
    public void bindSession(JID newJID, BaseUser user) {
        setJID(newJID);
        user.addSession(this);    
    }
    
    /**
     * A failed login also destroys the session handle; both outcomes close the SASL provider.
     */
    public void authFailed() {
        Log.debug("Session["+this+"] authFailed - "+getUser());
        destroySessionHandle();
        closeSASLProvider();
    }
    
    public void authSuccess() {
        Log.debug("Session["+this+"] authSuccess - "+getUser());
        closeSASLProvider();        
    }
    
    /**
     * On success the inbound side is dropped before the reply is sent and the outbound side after,
     * so the reply goes out on the current stream and both sides are reset for the client's next
     * stream. On failure the reply is sent with the stream left as is.
     */
    public boolean sendNow(Packet packet, Packet toSend,
    boolean success) throws StreamException {
        if(success) {
            Stream stream = getStream();
            stream.dropInbound(false);
            boolean b = super.sendNow(toSend);
            stream.dropOutbound(false);
            return b;
        } else
            return super.sendNow(toSend);
    }
    
    /**
     * Takes the session handle from the "session_handle" entry; with no such entry the handle is
     * set to null.
     */
    public void setProperties(java.util.Map props) {
        SessionHandle handle = (SessionHandle)
            props.get("session_handle");
        setSessionHandle(handle);
    }

}
