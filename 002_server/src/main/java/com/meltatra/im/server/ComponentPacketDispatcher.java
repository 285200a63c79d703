/*
 * Routes each stanza read from an XMPP component connection. A handshake stanza authenticates the
 * component stream itself. After that, stanzas go to a remote session of the recipient, or are
 * handled on the component's own address as bind, SASL, legacy auth, discovery or logout traffic,
 * or are passed to the inherited client handler for a gatewayed user endpoint or for the
 * component. SASL endpoints are kept per component under the authSessionId attribute, so that a
 * SASL exchange and the later bind reach the same endpoint. Lookups and insertions of these
 * endpoints happen while holding the component's monitor.
 */
package com.meltatra.im.server;

import com.sun.im.provider.RealmException;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.StreamContext;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.sasl.SASLFailurePacket;
import org.jabberstudio.jso.sasl.SASLPacket;
import org.jabberstudio.jso.tls.StartTLSPacket;
import org.jabberstudio.jso.util.DigestHash;
import org.jabberstudio.jso.x.core.AuthQuery;

/**
 * Extends the client dispatcher so that, once a stanza is mapped to a user endpoint or to the
 * component session, the inherited handle does the normal client processing for it.
 */
public class ComponentPacketDispatcher 
    extends ClientPacketDispatcher
    {

    /**
     * setting holding the password for component connections
     */
    protected static final String COMPONENT_PASSWORD_OPTION =
        "iim_server.components.password";

    protected static final String ELEMENT_HANDSHAKE = "handshake";
    /**
     * The empty handshake element sent back to acknowledge a valid component handshake; it has a
     * null namespace.
     */
    protected static final NSI HANDSHAKE_NAME =
            new NSI(ELEMENT_HANDSHAKE, null);

    private static final String GATEWAYED_SESSION_LOCAL_NAME = "gatewayed_session";
    /**
     * The namespace is the fixed prefix followed by the local name. A SET carrying this extension
     * switches the component into explicit gatewayed-session mode.
     */
    private static final String GATEWAYED_SESSION_NS = "sun:xmpp:gatewayed:support:" + GATEWAYED_SESSION_LOCAL_NAME;
   
    private String _defaultPassword = "";

    /**
     * this session attribute is used as a session locator when authenticating
     * in order to continue using same SASL endpoint for multiple calls
     */
    public static final String AUTHENTICATION_SESSION_ID_ATTRIBUTE = "authSessionId";
    
    protected ComponentPacketDispatcher() {
        ServerConfig sc = ServerConfig.getServerConfig();
        _defaultPassword = sc.getSetting(COMPONENT_PASSWORD_OPTION, "");
    } 
    
    /**
     * Handles stanzas incoming from registered XMPP components.
     * <ol>
     * <li>a <code>handshake</code> authenticates the component</li>
     * <li>a StartTLS packet is passed to the TLS handler</li>
     * <li>packets for a remote session are forwarded to it</li>
     * <li>packets for the component itself are checked for bind, info/query,
     * SASL and user logout requests, then handled for the sending user</li>
     * <li>other packets are handled according to whether the recipient
     * is a realm user</li>
     * </ol>
     * @param session the registered component stream read session
     * @param packet the incoming packet from the read session endpoint
     */
    public void handle(StreamEndPoint session, Packet packet) {

        // The sender is captured before any branch runs. A later setFrom on the packet does not
        // change this local, so the user-versus-component checks further down still see the
        // original, possibly null, sender.
        JID from = packet.getFrom ();

        // The match is on the local name only, so a handshake element is recognised whatever its
        // namespace.
        if (packet.getLocalName().equals(ELEMENT_HANDSHAKE)) {
            StreamDataFactory sdf = session.getDataFactory();
            StreamContext ctx = session.getStream().getOutboundContext();
            
            String handshake = packet.normalizeText();
            if (Log.dbgon())
                Log.debug("component ID " + 
                    session.getStream().getInboundContext().getTo().toString());
            // The component is looked up by the 'to' address of the inbound stream header, which
            // is the address the connecting component claims.
            XMPPComponentSession component = XMPPComponent.get(
                session.getStream().getInboundContext().getTo());
            String password = null;
            
            /**
             * Component is disabled or unknown, drop it
             * otherwise, get component password and proceed
             */
            if (component == null) {
                Log.info("[ComponentPacketDispatcher] Component " + 
                    session.getStream().getInboundContext().getTo() + 
                    " is disabled or unknown");
                // An unknown or disabled component is disconnected without any reply.
                session.close();
                return;
            } else {
                password = component.getPassword();
            }
            try {
                if (Log.dbgon())
                    Log.debug("Ctx ID " + ctx.getID());
                // The expected handshake is the SHA-1 of the outbound stream ID concatenated with
                // this component's password. The component must send the same digest as the
                // handshake text.
                String verify = DigestHash.SHA1.hash(
                                ctx.getID() + password);
                if (Log.dbgon())
                    Log.debug("[ComponentPacketDispatcher] SHA1 of " + 
                        session.getStream().getOutboundContext().getID() +
                        " and password = " + verify);
                /**
                 * authentication succeeded
                 * establish real session and send features
                 */
                if (handshake.equals(verify)) {
                    // The acknowledgement is sent immediately, before reset and sendFeatures, so
                    // the component receives it ahead of the stream features.
                    session.sendNow(sdf.createPacketNode(HANDSHAKE_NAME));

                    if (Log.dbgon()) {
                        StringBuffer b = new StringBuffer();
                        b.append("[ComponentPacketDispatcher] ")
                            .append("sent handshake response: hash based on inbound context: ")
                            .append(DigestHash.SHA1.hash(
                                session.getStream().getInboundContext().getID() + password));
                        Log.debug(b.toString());
                    }

                    // Binds the component session to this stream and dispatcher before its
                    // features are sent.
                    component.reset(session, this);
                    component.sendFeatures();

                /**
                 * authentication failed
                 * drop the connection
                 */
                } else {
                    Log.warning("[ComponentPacketDispatcher] failed to validate handshake for " +
                                   session.getJID());
                    if (Log.dbgon())
                        Log.debug("[ComponentPacketDispatcher] hash based on inbound ctx: " +
                                       DigestHash.SHA1.hash(
                                       session.getStream().getInboundContext().getID() + password));
                    // A wrong digest closes the stream with no error stanza.
                    session.close();
                }

            } catch (StreamException se) {
                // A failure while sending the acknowledgement or features also closes the stream.
                session.close();
                Log.printStackTrace(se);
            }
        } else if (packet instanceof StartTLSPacket) {
                if (Log.dbgon()) {
                    Log.debug("[ComponentPacketDispatcher] StartTLS Packet detected");
                }
                // TLS negotiation is delegated entirely to the TLS handler, and nothing else is
                // done with the packet.
                tlsHandler.process(session, packet);
                return;
        } else {
            // Every stanza other than a handshake or StartTLS requires a stream identity, which a
            // successful handshake provides; otherwise the stream is closed.
            if (session.getJID() == null) {
                if (Log.dbgon())
                    Log.debug("[ComponentPacketDispatcher] Session without identity");
                session.close();
                return;
            }
            // this gets a bit strange here due to the introduction of the explicit gateway endpoint
            XMPPComponentSession component = null;
            // A gatewayed user endpoint already knows its component, so the address lookup below
            // is skipped.
            if (session instanceof GatewayedEndPoint) {
                // user session endpoint
                component = ((GatewayedEndPoint)session).getComponentSession(); 
                if (Log.dbgon())
                        Log.debug("[ComponentPacketDispatcher] session instanceof GatewayedEndPoint - component : " + component);
            }
            StreamEndPoint ep = null;
            if (null == component) {
                // The full JID is tried first, then the bare JID. If neither names a component the
                // stream is closed.
                component = XMPPComponent.get(session.getJID());
                if (component == null)
                    component = XMPPComponent.get(session.getBareJID());
                if (component == null) {
                    if (Log.dbgon())
                        Log.debug("[ComponentPacketDispatcher] No such component");
                    session.close();
                    return;
                }
            }
            
            // forward to the remote session of the recipient, if any
            JID recipient = packet.getTo();
            // Only used in the realm branch below, which is reached only when the recipient is
            // non-null and has a node.
            JID bareRecipient = AbstractHandler.bareJID(recipient);
            RemoteSession rs = null;
            // A remote session registered for the exact full recipient address takes the packet as
            // it is, and no further handling happens here.
            if ((recipient != null) &&
                ((rs = NMS.getRemoteSession(recipient)) != null)) {
                sendToRemoteSession(rs, session, packet);
                return;
            }
            // A stanza with no recipient, or addressed to a domain without a node, is meant for
            // the component or the server itself.
            if ((recipient == null) || !recipient.hasNode()) {

                // intercepted by registered component or handled here
                // to find out what user is mapped to the component
                if (Log.dbgon())
                    Log.debug("[ComponentPacketDispatcher] " +
                              "packet sent to component handler: " + 
                               session.getJID());

                /* a bind needs an existing SASL endpoint for the session id */
                if (packet.getExtension("urn:ietf:params:xml:ns:xmpp-bind") != null) {
                    if (Log.dbgon())
                        Log.debug ("[ComponentPacketDispatcher] BindQuery detected");
                    // A bind is only accepted when an earlier SASL stanza with the same
                    // authSessionId created an endpoint on this component.
                    String sessionId = packet.getAttributeValue(AUTHENTICATION_SESSION_ID_ATTRIBUTE);
                    ComponentSASLEndPoint csep = null;
                    synchronized (component) {
                        csep = component.getSASLEndPoint(sessionId);
                    }
                    if (null == csep) {
                        if (Log.dbgon()) {
                            Log.debug("[ComponentPacketDispatcher] sessionId not found : " +
                                sessionId + " , sending error");
                        }
                        session.sendError(packet, PacketError.AUTH, "unexpected-request", 
                            "Not yet authenticated.  No bind allowed.");
                        return;
                    } 
                    // if user redirected, cancel SASL endpoint
                    if (bindHandler.isRedirected(component, csep, packet.getID())) {
                        csep.unregister();
                        return;
                    }
                    bindHandler.processBind(csep, packet);
                    return;
                }

                // other infoqueries first affect state of
                // component session before being handled
                else if (packet instanceof InfoQuery) {
                    if (Log.dbgon()) {
                        Log.debug("[ComponentPacketDispatcher] processing info/query");
                    }
                    // the listed query elements are not used
                    packet.listElements("query");

                    // process discovery responses
                    if (((InfoQuery.RESULT.equals(packet.getType())) || 
                        (Packet.ERROR.equals(packet.getType()))) &&
                        ((null != packet.getExtension("http://jabber.org/protocol/disco#info")) ||
                         (null != packet.getExtension("http://jabber.org/protocol/disco#items")) ||
                         (null != packet.getExtension("jabber:iq:browse")))
                       ) 
                    {
                        component.process(session, packet, discoHandler);

                    }
                    // only GET or SET if AuthQuery
                    AuthQuery aq = null;
                    aq = (AuthQuery) packet.getExtension("jabber:iq:auth");
                    if ((null != aq) && Log.dbgon())
                        Log.debug("[ComponentPacketDispatcher]: It is indeed an auth query");
                    // A GET on the legacy auth namespace is answered with the request's own query,
                    // with password and resource cleared.
                    if ((packet.getType().equals(InfoQuery.GET)) && (aq != null)) {
                        aq.setPassword(null);
                        aq.setResource(null);
                        session.sendResult(packet, aq);
                        return;
                    }
                    else if ((InfoQuery.SET.equals(packet.getType())) && (aq != null)) {

                        StreamDataFactory sdf = session.getDataFactory();
                        BaseUser u = null;
                        String uid = aq.getUsername();
                        String password = aq.getField("password");
                        String digest = aq.getField("digest");
                        String domain = (String)aq.getAttributeValue("domain");
                        String errorText = null;
                        try {
                            // The plain password is tried first. The digest is tried only when no
                            // password was given or the password check returned no user, and it is
                            // computed against the outbound stream ID.
                            if (null != password)
                                u = RealmManager.auth(uid, password, domain);
                            if ((null == u) && (null != digest)) {
                                u = RealmManager.digestAuth(uid, domain, digest,
                                    session.getStream().getOutboundContext().getID());
                            }
                        } catch (Exception e) {
                            // Any exception from the realm counts as a failed login, and its
                            // message becomes the text of the forbidden error.
                            u = null;
                            errorText = e.getMessage();
                            Log.printStackTrace (e);
                        }
                        
                        // success
                        if (u != null)  {
                            // if user redirected to another server connection
                            // send this back to the component session
                            if ((RedirectManager.redirected(component, u.getJID(), packet.getID()))) {
                                return;
                            }

                            // The new endpoint takes the user's name and domain plus the resource
                            // requested in the auth query, and the result is sent through it
                            // carrying that address.
                            GatewayedEndPoint gep = new GatewayedEndPoint(component,
                                                        new JID(u.getName(), u.getDomainName(), aq.getResource()),
                                                        u);
                            
                            gep.setProxiedSession(true);
                            gep.setHostedDomainName(u.getDomainName());
                            if (Log.dbgon())
                                Log.debug("About to send result for Authentication " + packet); 
                            gep.sendResult(packet, null, null, gep.getJID());                 

                        // failure
                        } else  {
                            // errorText is null when the realm simply returned no user.
                            session.sendError(packet, PacketError.AUTH, "forbidden", errorText);
                        }
                        return;
                    }
                    
                    
                    else if ((InfoQuery.SET.equals(packet.getType())) && 
                             (null != packet.getExtension(GATEWAYED_SESSION_NS))) {
                        // Enabling this mode makes each SASL endpoint of the component send a
                        // logout stanza carrying its session id when sendTerminate is called.
                        component.setExplictGEEnabled(true);
                        session.sendResult(packet, (InfoQuery)packet);                        
                        return;
                    }
                   
                }
                else if (packet instanceof SASLPacket) {
                    if (Log.dbgon()) {
                        Log.debug("[ComponentPacketDispatcher] SASLPacket detected");
                    }
                    String sessionId = packet.getAttributeValue(AUTHENTICATION_SESSION_ID_ATTRIBUTE);
                    StreamDataFactory sdf = session.getDataFactory();
                    // A SASL stanza without a non-blank session id cannot be tied to an endpoint.
                    // It gets a temporary-auth-failure with the same stanza ID, written straight
                    // to the stream.
                    if ((null == sessionId) || (0 == sessionId.trim().length())) {
                        if (Log.dbgon()) {
                            Log.debug("[ComponentPacketDispatcher] invalid sessionId : " +
                                sessionId + " , sending error");
                        }
                        SASLFailurePacket failure = (SASLFailurePacket) 
                            sdf.createElementNode(
                                    SASLFailurePacket.NAME, 
                                    SASLFailurePacket.class
                                );
                        failure.setCondition("temporary-auth-failure");
                        failure.setID(packet.getID());
                        try {
                            session.getStream().send(failure);
                        } catch (StreamException stEx) {
                            Log.printStackTrace(stEx);
                        }
                        return;
                    } 
                    ComponentSASLEndPoint csep = null;
                    // Lookup and creation happen under the component lock, so concurrent SASL
                    // stanzas with one session id share a single endpoint. The hosted domain is
                    // taken only from the stanza that creates it.
                    synchronized (component) {
                        csep = component.getSASLEndPoint(sessionId);
                        if (null == csep) {
                            csep = new ComponentSASLEndPoint(component, session, sessionId, sdf, session.getStream());
                            String domain = (String)packet.getAttributeValue("domain");
                            csep.setHostedDomainName(domain);
                            component.putSASLEndPoint(csep, sessionId);
                        }
                    }
                    saslHandler.processSASL(csep, packet);
                    return;
                }

                // check if this is a server-based user logout
                if (component.isLogoutRequest(packet)) {
                    // handle potential explicit logout
                    if (null != from) {
                        ep = component.getEndPoint(from, true);
                        if (null != ep) {
                            assert(ep instanceof GatewayedEndPoint);
                            ep.close();
                        } else {
                            Log.error("[ComponentPacketDispatcher] no endpoint found for : " + from);
                        }
                    // handle potential implicit logout
                    } else {
                        String sessionId = packet.getAttributeValue(AUTHENTICATION_SESSION_ID_ATTRIBUTE);
                        if ((null == sessionId) || (0 == sessionId.trim().length())) {
                            Log.error("[ComponentPacketDispatcher] null from for logout packet : " + packet);
                        } else {
                            ComponentSASLEndPoint csep = null;
                            synchronized (component) {
                                csep = component.getSASLEndPoint(sessionId);
                                // close all sessions which could be causing problems
                                if (null != csep) {
                                    csep.authFailed();
                                }
                            }
                        }
                    }
                    return;
                }
                // handle normal packet from a particular user
                if ((null != from) && from.hasNode() && 
                    !from.equals(component.getJID()))
                {
                    ep = component.getEndPoint(from, true);
                    super.handle(ep, packet);
                
                }
                else {
                    // user has not authenticated, intercept packet by
                    // component for proxied session/auth
                    if (from == null) {
                        // A stanza with no sender is stamped with the component stream's address
                        // so the inherited handler sees a sender.
                        packet.setFrom(session.getJID());
                    }
                    super.handle(component, packet);
                }
                return;
            }

            /**
             * check if user is in the realm
             * if user is in the mapped realm, handle the packet for the
             * sending user or for the component
             */
            try {
                if (Log.dbgon())
                    Log.debug("[Component:" + session.getJID() +
                              "] to " + bareRecipient);
                // The recipient's bare address decides the branch. For a realm user, a stanza from
                // a user with a node, such as a full user address, goes through that user's
                // endpoint. A stanza from the component's own address, such as a bare domain
                // address, goes through the component.
                LocalUser user = RealmManager.getUser(bareRecipient.toString());
                if (user != null) {
                    boolean doAutoSubscribe = false;

                    // handle normal packet from a particular user
                    if ((null != from) && from.hasNode() && !from.equals(component.getJID())) {
                        ep = component.getEndPoint(from, true);
                        super.handle(ep, packet);
                    } else {
                        if (from == null) {
                            packet.setFrom(session.getJID());
                        }
                        super.handle(component, packet);
                    }
                /**
                 * user is not in realm, handle the packet for the
                 * endpoint of the sender
				 */
				} else {
					// For a recipient outside the realm, the stanza is always handled for the
					// sender's endpoint.
					ep = component.getEndPoint(from, true);
					super.handle(ep, packet);
                }
            } catch (RealmException re) {
                Log.printStackTrace(re);
                // Realm lookup failures are answered with an internal-server-error carrying the
                // exception message. Any other exception is only logged, and the sender gets no
                // reply.
                session.sendError(packet,
                    PacketError.CANCEL,
                    "internal-server-error",
                    re.getMessage());
            } catch (Exception e) {
                Log.printStackTrace(e);
            }
        }
    }

    /**
     * Forwards only when the remote session's address differs from the sending session's address.
     * If the addresses are equal, or the send throws, nothing is delivered and the caller still
     * treats the packet as handled.
     */
    private void sendToRemoteSession(RemoteSession rs, StreamEndPoint session, Packet packet) {
        if (!rs.getJID().equals(session.getJID()) ){
            try {
                rs.send(session, packet);
                return;
            } catch (StreamException se) {
                Log.printStackTrace(se);
            }
        }
    }

}
