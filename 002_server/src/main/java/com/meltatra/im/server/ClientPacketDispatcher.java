/*
 * Receives XMPP packets from client stream endpoints, queues each one onto a pooled worker, and
 * routes it on a worker thread to the handler that owns its kind. add wraps a packet in a
 * ProcessRunnable so that handle runs off the caller's thread. handle first tries to forward
 * packets addressed outside the hosted domains to a remote session, and otherwise dispatches
 * messages, presences, IQs (by query namespace or extension), SASL and StartTLS packets. The
 * constructor wires handlers that depend on each other and fills the IQ namespace table, adding
 * custom handler classes that the static block loaded from server settings at class
 * initialization.
 */
package com.meltatra.im.server;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.StreamNode;
import org.jabberstudio.jso.sasl.SASLPacket;
import org.jabberstudio.jso.tls.StartTLSPacket;
import org.netbeans.lib.collab.util.SRVLookup;
import org.netbeans.lib.collab.util.Worker;

/**
 * This class handles actual xmpp packets sent to the server and dispatches
 * them to other components for processing.
 */
public class ClientPacketDispatcher {

    /**
     * Single worker shared by every dispatch from this instance; add reports its queue count after
     * each enqueue.
     */
    private Worker worker = ThreadPoolManager.getWorker();

    /**
     * Built once in the constructor and shared by every worker thread running handle, so any state
     * these handlers keep is touched by concurrent packets.
     */
    MessageHandler messageHandler;
    NewsHandler newsHandler;
    GroupChatHandler groupChatHandler;
    PresenceHandler presenceHandler;
    RosterHandler rosterHandler;
    BindHandler bindHandler;
    SessionHandler sessionHandler;
    DiscoHandler discoHandler;
    PassThruHandler passThruHandler;
    SaslHandler saslHandler;
    IBBHandler ibbHandler;
    StartTLSHandler tlsHandler;
    SIHandler siHandler;
    VCardHandler vCardHandler;
    MediaAddressHandler addressHandler;

    /**
     * Carries one session and packet pair to a worker thread; run catches every Exception from
     * handle and only logs it, so one failing packet does not end the worker thread and no error
     * reply is sent from this path.
     */
    class ProcessRunnable implements Runnable {
        StreamEndPoint session;
        Packet packet;

        ProcessRunnable(StreamEndPoint session, Packet packet) {
            this.session = session;
            this.packet = packet;
        }
        public void run() {
            try {
                handle(session, packet);
            } catch (Exception e) {
                Log.printStackTrace(e);
            }
        }
    }
    
    /**
     * Maps an IQ query namespace to its handler; handle consults this table before its hard-coded
     * namespace chain, so an entry here takes precedence over a matching branch there.
     */
    Map _iqHandler = new HashMap();

    protected ClientPacketDispatcher() {

        // Order matters: group chat is built before IBB, IBB before message, roster before news,
        // and news before presence, because each later constructor receives the earlier instance.
        discoHandler = new DiscoHandler();
        bindHandler = new BindHandler();
        sessionHandler = new SessionHandler();
	    groupChatHandler = new GroupChatHandler();
            ibbHandler = new IBBHandler(groupChatHandler);
            messageHandler = new MessageHandler(ibbHandler);
        rosterHandler = new RosterHandler();
        newsHandler = new NewsHandler(rosterHandler);
        presenceHandler = new PresenceHandler(rosterHandler, newsHandler);
            passThruHandler = new PassThruHandler();
            saslHandler = new SaslHandler();
            tlsHandler = new StartTLSHandler();
        
            siHandler = new SIHandler();
            vCardHandler = new VCardHandler();
            addressHandler = new MediaAddressHandler();

        _iqHandler.put("jabber:iq:agents", new AgentsHandler());
        _iqHandler.put("jabber:iq:time", new TimeHandler());
        _iqHandler.put("jabber:iq:version", new VersionHandler());
        _iqHandler.put("vcard-temp", vCardHandler);
        _iqHandler.put("jabber:iq:search", new SearchHandler());
        _iqHandler.put("jabber:iq:register", new RegisterHandler());
        _iqHandler.put("jabber:iq:auth", new AuthHandler());
        _iqHandler.put("jabber:iq:privacy", new PrivacyHandler());
        _iqHandler.put("jabber:iq:private", new PrivateHandler());
        // Feature negotiation gets its own PassThruHandler instance, separate from the
        // passThruHandler field used elsewhere in handle.
        _iqHandler.put("http://jabber.org/protocol/feature-neg", new PassThruHandler());

        // One try covers all six registrations, so the first failure skips the remaining ones and
        // only its message is logged.
        try {
            discoHandler.addDiscoverable("muc", groupChatHandler);
            discoHandler.addDiscoverable("pubsub", newsHandler);
            // The search handler must implement Discoverable; a failed cast lands in the catch
            // below like any other registration error.
            discoHandler.addDiscoverable("jud", (Discoverable)_iqHandler.get("jabber:iq:search"));
            RealmManager.addInternalComponents("muc");
            RealmManager.addInternalComponents("pubsub");
            RealmManager.addInternalComponents("jud");
        } catch (Exception e) {
            Log.error(e.getMessage());
        }
        // Each custom class is instantiated through its no-argument constructor for every
        // dispatcher built; because these puts come after the built-ins, a custom namespace equal
        // to a built-in one replaces it. A class that fails is logged and skipped while the rest
        // are still added.
        if (_customHandlerClasses.size() > 0) {
            Iterator i = _customHandlerClasses.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry ent = (Map.Entry)i.next();
                try {
                    _iqHandler.put(ent.getKey(), ((Class)ent.getValue()).newInstance());
                } catch (Exception e) {
                    Log.error("[PacketDispatcher] Failed to instantiate custom handler " + ent.getKey());
                    Log.printStackTrace(e);
                }
            }
        }
    }

    /**
     * Returns as soon as the packet is queued; n is the count the worker returns, used only for
     * the debug line.
     */
    protected void add(StreamEndPoint session, Packet packet) {
        int n = worker.addRunnable(new ProcessRunnable(session, packet));
        if (Log.dbgon())
            Log.debug("[ClientPacketDispatcher] enqueueing new request; "+n+" in queue");
    }

    /**
     * Returns true only when remote is neither the local name nor a subdomain of it, neither the
     * session's domain nor a subdomain of that, has a dot after its first character, resolves
     * through an XMPP SRV lookup to an address that is not site-local, link-local, loopback or
     * wildcard, and accepts a TCP connection. Example with local "im.example.com":
     * "muc.im.example.com" ends with ".im.example.com" and gives false; "localhost" has
     * indexOf('.') of -1 and gives false.
     */
    private boolean isRemoteHost(StreamEndPoint session, String local, String remote) {
        if (remote == null || session == null || session.getJID() == null) {
            return false;
        }
        // Both names are lowercased for a case-insensitive comparison, so local must not be null.
        remote = remote.toLowerCase();
        local = local.toLowerCase();
        if (remote.equals(local)) {
            return false;
        } else if (remote.endsWith("." + local)) {
            return false;
        } else if (remote.equals(session.getJID().getDomain())) {
            return false;
        } else if (remote.endsWith("." + session.getJID().getDomain())) {
            return false;
        } else if (remote.indexOf('.') <= 0) {
            return false;
        }
        try {
            if (Log.dbgon())
                Log.debug("[ClientPacketDispatcher] looking up " + remote);
            // Any exception from the lookup, the address access or the connect falls into the
            // catch below and yields false.
            InetSocketAddress isa = SRVLookup.XMPPServer(remote);
            InetAddress ina = isa.getAddress();
            if (ina.isSiteLocalAddress() || ina.isLinkLocalAddress()
            || ina.isLoopbackAddress() || ina.isAnyLocalAddress()) {
                return false;
            } else {
                // The socket is opened and closed at once purely as a reachability probe, and the
                // worker thread blocks until the connect finishes.
                Socket s = new Socket(ina, isa.getPort());
                s.close();
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    public void handle(StreamEndPoint session, Packet packet) {

        Packet.Type type = packet.getType();
        JID to = packet.getTo();

        // route to remote servers or components
        try {
            RemoteSession rs = null;

            // A remote session is looked up only for non-hosted destinations; when none exists and
            // isRemoteHost confirms the domain, a new S2SSession is created, with its flag true
            // only when the sending client session itself uses TLS.
            if (to != null && !NMS.isHostedDomain(to)) {
                rs = NMS.getRemoteSession(to);
            }
            if (rs == null && to != null && !NMS.isHostedDomain(to)
            && isRemoteHost(session, NMS.getName(), to.getDomain())) {
                if (session instanceof ClientSession
                && ((ClientSession)session).usingTLS()) {
                    rs = new S2SSession(to.getDomain(), true);
                } else {
                    rs = new S2SSession(to.getDomain(), false);
                }
            }
            if (rs != null) {
                // Stamps the sender's JID when the packet has no from address, so the remote side
                // receives one.
                if (session.getJID() != null && packet.getFrom() == null) {
                    packet.setFrom(session.getJID());
                }
                if (Log.dbgon())
                    Log.debug("[ClientPacketDispatcher] sending to remote session " + rs.getJID());
                // Subscribed and unsubscribed presences are handed wholly to the presence handler
                // together with the remote session and return without rs.send; subscribe runs the
                // local subscribe step and then still falls through to rs.send.
                if (packet instanceof Presence) {
                    if (Presence.SUBSCRIBED.equals(type)) {
                        presenceHandler.subscribedRemote(session, packet, rs);
                        return;
                    } else if (Presence.UNSUBSCRIBED.equals(type)) {
                        presenceHandler.unsubscribedRemote(session, packet, rs);
                        return;
                    }
                    else if (Presence.SUBSCRIBE.equals(type)) {
                        presenceHandler.subscribe(session, packet);
                    }
                }
                rs.send(session, packet);
                return;
            }
        } catch (StreamException se) {
            Log.printStackTrace(se);
            // No return follows this error, so the packet continues into the local dispatch below.
            session.sendError(packet, PacketError.CANCEL, "remote-server-not-found", "Remote server or component not reachable");
        }

        // A message with a null type is handled as normal or chat; types other than groupchat,
        // normal and chat, headline included, fall through and are dropped without a reply.
        if (packet instanceof Message) {
            if (type != null && !type.equals(Message.NORMAL) && !type.equals(Message.CHAT))  {
                if (type.equals(Message.GROUPCHAT)) {
                    groupChatHandler.handleChatMessage(session, packet);
                } else if (type.equals(Message.HEADLINE)) {
                    // Null operation
                }
            } else { // normal and chat type
                // Normal and chat messages addressed to a chat room go to group chat; all others
                // go to the message handler.
                if (groupChatHandler.isChatPacket(session, packet))
                    groupChatHandler.handleChatMessage(session, packet);
                else
                    messageHandler.process(session, packet);
            }
        } else if (packet instanceof Presence) {
            // Chat-room presences are checked first; otherwise a null type (an available presence)
            // and any type not listed, such as unavailable, both go to update.
            if (groupChatHandler.isChatPacket(session, packet)) {
                groupChatHandler.handleChatPresence(session, packet);
            } else {
                if (type == null) {
                    presenceHandler.update(session, packet, this);
                } else if (Presence.SUBSCRIBE.equals(type)) {
                    presenceHandler.subscribe(session, packet);
                } else if (Presence.UNSUBSCRIBE.equals(type)) {
                    presenceHandler.unsubscribe(session, packet);
                } else if (Presence.SUBSCRIBED.equals(type)) {
                    presenceHandler.subscribed(session, packet);
                } else if (Presence.UNSUBSCRIBED.equals(type)) {
                    presenceHandler.unsubscribed(session, packet);
                } else if (Presence.PROBE.equals(type)) {
                    presenceHandler.probe(session, packet);
                } else {
                    presenceHandler.update(session, packet, this);
                }
            }
        } else if (packet instanceof InfoQuery) {
            // Result and error IQs go first to the session's pending reply tracking, then to the
            // SI handler, and are passed through only when neither claims them.
            List queryNodes = packet.listElements("query");
            if (InfoQuery.RESULT.equals(packet.getType())
            || Packet.ERROR.equals(packet.getType())) {
                if (!session.processIQReply(packet)
                && !siHandler.processIQReply(session, packet)) {
                    passThruHandler.process(session, packet);
                }
            } else if (queryNodes.size() > 0) {
                // Only the first query child decides the namespace.
                StreamNode queryNode = (StreamNode)queryNodes.get(0);
                String ns = queryNode.getNamespaceURI();
                if (Log.dbgon())
                    Log.debug("[ClientPacketDispatcher] ns="+ns);
                // Every table entry, custom ones included, must extend AbstractHandler; a failed
                // cast propagates out of handle and is only logged by ProcessRunnable.
                AbstractHandler handler = (AbstractHandler)_iqHandler.get(ns);
                if (handler != null) {
                    handler.process(session, packet);
                } else if (ns.equals("jabber:iq:roster")) {
                    rosterHandler.process(session, packet, this);
                } else if (ns.equals("jabber:iq:agents")) {
                    discoHandler.processAgentInfoRequest(session, packet);
                } else if (ns.equals("jabber:iq:browse")) {
                    discoHandler.processBrowseRequest(session, packet);
                } else if (ns.equals("http://jabber.org/protocol/disco#info")) {
                    discoHandler.processInfoQuery(session, packet);
                } else if (ns.equals("http://jabber.org/protocol/disco#items")) {
                    discoHandler.processItemsQuery(session, packet);
                } else if (ns.equals("http://jabber.org/protocol/muc#admin")) {
                    groupChatHandler.processAdminRequest(session, packet);
                } else if (ns.equals("http://jabber.org/protocol/muc#owner")) {
                    groupChatHandler.processOwnerRequest(session, packet);
                } else if (ns.equals("http://jabber.org/protocol/pubsub#meta-data")) {
                    newsHandler.processMetaDataRequest(session, packet);
                } else if (to != null && session.getJID() != null
                && !to.equals(session.getJID().getDomain())
                && !to.equals(NMS.getJID())
                && !NMS.isHostedDomain(to)) {
                    if (Log.dbgon())
                        Log.debug("[ClientPacketDispatcher] passing thru iq packet with unknown namespace " + ns);
                    passThruHandler.process(session, packet);
                } else {
                    session.sendError(packet, PacketError.CANCEL, "feature-not-implemented", "Extension " + ns + " is not implemented");
                }
            } else if (packet.getExtension("urn:ietf:params:xml:ns:xmpp-bind") != null) {
                if (Log.dbgon())
                    Log.debug("[ClientPacketDispatcher] calling bindHandler");
                bindHandler.process(session, packet);
            } else if (packet.getExtension("urn:ietf:params:xml:ns:xmpp-session") != null) {
                sessionHandler.process(session, packet);
            } else if (newsHandler.isPubSubPacket(packet)) {
                newsHandler.handle(session, packet);
            } else if (packet.getExtension("http://jabber.org/protocol/ibb") != null) {
                if (Log.dbgon())
                    Log.debug("[ClientPacketDispatcher] found ibb namespace in the packet");

                ibbHandler.process(session, packet);
            } else if (packet.getExtension("vcard-temp") != null) {
                vCardHandler.process(session, packet);
            } else if (packet.getExtension("http://jabber.org/protocol/si") != null) {
                if (Log.dbgon())
                    Log.debug("[ClientPacketDispatcher] found si namespace in the packet");

                siHandler.process(session, packet);
            }else if (packet.getFirstElement("reach") != null) {
                addressHandler.process (session, packet);
            
            } else if (to != null && session.getJID() != null
            && !to.equals(session.getJID().getDomain())
            && !to.equals(NMS.getJID())) {
                // Unlike the query branch, this pass-through does not check whether the target is
                // a hosted domain.
                passThruHandler.process(session, packet);
            } else {
                session.sendError(packet, PacketError.CANCEL, "feature-not-implemented", "Extension not implemented");
            }
        }
        else if ( packet instanceof SASLPacket) {
            if (Log.dbgon())
                Log.debug("[ClientPacketDispatcher] SASLPacket detected");
            saslHandler.process(session, packet);
        } else if (packet instanceof StartTLSPacket) {
            if (Log.dbgon())
                Log.debug("[ClientPacketDispatcher] StartTLS Packet detected");
            tlsHandler.process(session, packet);
        } else {
            // Any packet kind not matched above, including a type this dispatcher has no branch
            // for, is answered with feature-not-implemented.
            session.sendError(packet, PacketError.CANCEL, "feature-not-implemented", "feature not implemented");
        }
    }

    /**
     * Returns the shared instance built by the constructor, not a copy.
     */
    public IBBHandler getIBBHandler(){
        return ibbHandler;
    }

    public GroupChatHandler getGroupChatHandler() {
        return groupChatHandler;
    }
    
    //custom IQ handlers
    private static Map _customHandlerClasses = new HashMap();
    static {
        // Runs once at class initialization: reads comma-separated keys from
        // "iim_server.protocol.handlers", trims each, and reads its class and namespace settings.
        // Example: "a, b" yields keys "a" and "b", looking up
        // "iim_server.protocol.handler.a.class" and "iim_server.protocol.handler.a.namespace",
        // then the same for b.
        try {
        ServerConfig sc = ServerConfig.getServerConfig();

        String s = sc.getSetting("iim_server.protocol.handlers");

        if (s != null) {

            StringTokenizer st = new StringTokenizer(s, ",");
            while (st.hasMoreTokens()) {
                String handlerKey = st.nextToken().trim();

                String handlerClass = sc.getSetting("iim_server.protocol.handler." + handlerKey + ".class");
                String handlerNamespace = sc.getSetting("iim_server.protocol.handler." + handlerKey + ".namespace");

                // A key lacking either its class or its namespace setting is skipped without any
                // log entry.
                if (handlerClass == null || handlerNamespace == null) {
                    //ignore missing
                } else {
                    try {
                        // Only the class is loaded here; instances are created per dispatcher in
                        // the constructor. When two keys name the same namespace, the later key
                        // overwrites the earlier one.
                        Class hc = Class.forName(handlerClass);
                        _customHandlerClasses.put(handlerNamespace, hc);
                    } catch (Exception e) {
                        Log.printStackTrace(e);
                        Log.error("[PacketDispatcher] Failed to load custom handler: " + handlerClass);
                    }
                }
            }

        }
        } catch (Exception e) {
            // A failure while reading the configuration leaves the map holding whatever entries
            // were loaded before it.
            Log.printStackTrace(e);
            Log.error("[PacketDispatcher] Failed to load custom handlers");
        }
    }
}
