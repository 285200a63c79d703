/*
 * Represents a connected component as a remote session for its own domain, relaying packets to the
 * component's stream endpoint held in _session. The constructors register it with a BaseUser and
 * with NMS. reset attaches a live endpoint and dispatcher, then replays the stored presence of
 * clients that announced availability to the component. statusChanged tears down SASL and
 * gatewayed endpoints when that inbound stream disconnects. send forwards packets, tracks
 * available clients in _clients and answers with recipient-unavailable while no endpoint is
 * attached. process reads disco#info or browse results to fill the identity and namespaces that
 * the discovery getters report.
 */
package com.meltatra.im.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.StreamFeature;
import org.jabberstudio.jso.StreamFeatureset;
import org.jabberstudio.jso.event.StreamStatusEvent;
import org.jabberstudio.jso.event.StreamStatusListener;
import org.jabberstudio.jso.x.disco.DiscoIdentity;
import org.jabberstudio.jso.x.disco.DiscoInfoQuery;
import org.jabberstudio.jso.x.disco.DiscoItemsQuery;

public class XMPPComponentSession extends StreamEndPoint 
    implements StreamStatusListener, Discoverable, RemoteSession

{    
    /**
     * The component's live endpoint; null until reset supplies one, and again after disconnect or
     * close, so every use checks it first.
     */
    StreamEndPoint _session;
    private String _name = "";    
    private String _category = "";    
    private String _type = "";    
    private String[] _namespaces = new String[0];
    private String _password;
    private boolean _autoSubscribe = false;
    private boolean explictGEEnabled = false;
    private ComponentPacketDispatcher componentDispatcher=null;
    /**
     * Gatewayed endpoints keyed by JID; only touched from synchronized methods or under this
     * object's lock.
     */
    private Map _gatewayedEndPoints = new HashMap();
    private boolean _initialized = false;    
    DiscoHandler _discoHandler;
    /**
     * SASL endpoints keyed by non-blank id strings; emptied by cleanSASLEndPoints when the
     * component's stream disconnects.
     */
    private Map saslEndPointMap = new  HashMap();
    /**
     * Endpoints that sent available presence to the component's own JID, keyed by their JID; reset
     * replays their presence to a newly attached stream.
     */
    private Hashtable _clients = new Hashtable();

    /**
     * One featureset shared by all component sessions, built lazily by initFeatures.
     */
    private static StreamFeatureset FSN = null;
    private static final String GATEWAYED_SESSION_LOCAL_NAME = "gatewayed_session";
    private static final String GATEWAYED_SESSION_NS = "sun:xmpp:gatewayed:support:gatewayed_session";

    /**
     * Synchronized and static, so only the first caller's data factory builds FSN; later calls
     * leave it unchanged.
     */
    private static synchronized void initFeatures(StreamEndPoint session) {
         if (null == FSN) {
             FSN = (StreamFeatureset) session.getDataFactory().createPacketNode(StreamFeatureset.NAME,StreamFeatureset.class);
	          FSN.add(session.getDataFactory().createElementNode(
                    new NSI(GATEWAYED_SESSION_LOCAL_NAME,
                            GATEWAYED_SESSION_NS),
                            StreamFeature.class));
            
        }        
    }
    /**
     * Configured component with no stream yet: _session stays null, so send answers with an error
     * until reset attaches an endpoint.
     */
    public XMPPComponentSession(JID jid, String password, 
                                String name, String type, String category, 
                                boolean autoSubscribe) 
    {
        super(jid);
        
        // A component may not claim a domain the server hosts itself.
        if (NMS.isHostedDomain(jid)) {
            throw new IllegalArgumentException("Cannot have domain same as server domain"); 
        }
        setJID(jid);

        _name = name;
        _category = category;
        _type = type;
        _autoSubscribe=autoSubscribe;
        _password=password;

        // The backing user has an empty node and the component's domain, and NMS registers this
        // session under the full JID so routing can find it.
        setUser(new BaseUser("", jid.getDomain()));
        getUser().addSession(this);      
        NMS.addRemoteSession(getJID(), this);
        if(Log.dbgon())
          Log.debug("XMPPComponentSession["+getJID()+"] created");
    }
    
    /**
     * Wraps an endpoint that is already connected; name, category and type stay empty until
     * process reads discovery results.
     */
    public XMPPComponentSession(StreamEndPoint session) {
        super(session.getJID());

        if (NMS.isHostedDomain(getJID())) {
            throw new IllegalArgumentException("Cannot have domain same as server domain"); 
        }
        _session = session;           
        // Listening to the stream is what lets statusChanged react to its disconnect.
        _session.getStream().addStreamStatusListener(this);
        setUser(new BaseUser("", getJID().getDomain()));
        getUser().addSession(this); 
        NMS.addRemoteSession(getJID(), this);
        if(Log.dbgon())
          Log.debug("XMPPComponentSession["+getJID()+"] created");
    }

    public Stream getStream() { return (_session != null) ? _session.getStream() : null; }

    /**
     * With a non-null session, hands it this JID and user, registers with the dispatcher's disco
     * handler and replays client presence; with null it only detaches the current endpoint.
     */
    public void reset(StreamEndPoint session, ComponentPacketDispatcher dispatcher) {
        if (session != null) {
          if(Log.dbgon())
            Log.debug("Session is not null");

            session.setJID(getJID());
            session.getStream().addStreamStatusListener(this);
            session.setUser(getUser());            
            _session = session;

            // Re-adds this session only if the user currently has none, so a second entry is not
            // added.
            if (getUser().getSession() == null) {
                getUser().addSession(this);
            }

            componentDispatcher = dispatcher;
            componentDispatcher.discoHandler.addDiscoverable(getJID().toString(),this);

            // Each stored client presence is copied and readdressed to the component, so the
            // component learns who is already available.
            Iterator  i = _clients.values().iterator();
            while (i.hasNext()) {
                StreamEndPoint ep = (StreamEndPoint)i.next();
                Presence p = (Presence)ep.getPresence();
                if (p != null) {
                    p = (Presence)p.copy();
                    p.setTo(getJID());
                    session.send(p);
                }
            }
        }
        // Reached with a null session too, which detaches the component until the next reset.
        _session = session;
	if(Log.dbgon())
          Log.debug("XMPPComponentSession["+getJID()+"] reset");
    }

    public void sendFeatures() {
        if(Log.dbgon())
           Log.debug("XMPPComponentSession["+getJID()+"] sendFeatures - " + _session);
        // Without an attached endpoint nothing is sent and FSN is not built.
        if (null != _session) {
            initFeatures(_session);
	    if(Log.dbgon())
               Log.debug("XMPPComponentSession["+_session.getJID()+"] FSN : " + FSN);
            if (null != FSN) {
                _session.send(FSN);
            }
        }
    }

    public void statusChanged(StreamStatusEvent event) {
        // Only an inbound disconnect of the currently attached stream counts; events from an older
        // stream replaced by reset fail the identity check and are ignored.
        if (event.getContext().isInbound() && 
            event.getNextStatus().equals(Stream.DISCONNECTED) && 
            event.getStream() == getStream()) 
        {
            if(Log.dbgon())
              Log.debug("XMPPComponentSession["+getJID()+"] disconnected");
            //clean any sasl endpoints, id and providers for this componsession !
            cleanSASLEndPoints(); 
            // iterate over a snapshot, the endpoints are removed from the map below
            Iterator i;
            // The copy is taken under the same lock that add and remove use.
            synchronized (this) {
                i = new ArrayList(_gatewayedEndPoints.values()).iterator();
            }
            while (i.hasNext()) {
                GatewayedEndPoint gwe = (GatewayedEndPoint)i.next();
                if(Log.dbgon())
                  Log.debug("XMPPComponentSession["+getJID()+"] closing gatewayed endpoint: "+gwe.getJID());
                // Each endpoint is closed first, then dropped from the map.
                gwe.closedByStream();                
                removeGatewayedEndPoint(gwe);
            }
            // From here send answers with errors until reset attaches a new endpoint.
            _session = null;
        }
    }    

    public void send(StreamEndPoint session, Packet p) throws StreamException {     
        try {
            // With auto-subscribe on, a subscribe presence is accepted through the presence
            // handler; any failure there is logged and the packet is still delivered below.
            if (_autoSubscribe && p instanceof Presence) {
                if (Presence.SUBSCRIBE.equals(p.getType())) {
                    PresenceHandler ph = componentDispatcher.presenceHandler;
                    ph.autoSubscribed(session, session.getJID(), p.getTo(), 
                                      session.getUser(), 
                                      getEndPoint(p.getTo(),true).getUser(),
                                      PeerServer.isPacketFromPeer(p));
                }
            }
        } catch (Exception e) { Log.printStackTrace(e); }

	// Only presence addressed to the component's own JID is tracked: no type means available and
	// records the sender, unavailable removes it, and other types leave _clients unchanged.
	if (p instanceof Presence && p.getTo().equals(getJID())) {
            if (p.getType() == null) {
	        _clients.put(session.getJID(),session);
                session.getUser().addListener(this);
	    } else if (Presence.UNAVAILABLE.equals(p.getType())) {
		_clients.remove(session.getJID());
                session.getUser().removeListener(this);
	    }
	}

        if (_session != null) {
            // The packet goes out through _session.duplicate with the sending endpoint as origin.
            _session.send(_session.duplicate(p, session));
        } else {
            Log.warning("XMPPComponentSession["+getJID()+"] is disconnected");
            // The sender gets a cancel-type recipient-unavailable error instead.
            session.sendError(p, PacketError.CANCEL, "recipient-unavailable", 
                    "Component:accept is not connected");
        }
    }

    public String getPassword() {return _password;} 

    public boolean autoSubscribe()  {return _autoSubscribe;} 

    public void setJID(JID jid) {
        // Keeps the attached endpoint's JID the same as this session's.
        super.setJID(jid);
        if (_session != null) {
            _session.setJID(jid);
        }
    }
 
    public void close() {
	// Unlike the disconnect path, this leaves gatewayed and SASL endpoints in place.
	_session = null;
    }


    // XEP-0030

    boolean validate(Packet packet) {
        return true;
    }
    /**
     * These discovery callbacks add nothing to the query and return null as their PacketError.
     */
    public PacketError fillInfo(Packet packet, DiscoInfoQuery query, JID target, String node, StreamEndPoint session) { 
        return null;
    }
    public PacketError fillItems(Packet packet, DiscoItemsQuery query, JID target, String node, StreamEndPoint session) { 
        return null;
    }       
    public PacketError updateItems(Packet packet, DiscoItemsQuery query, JID target, StreamEndPoint session) { 
        return null;
    }

    // XEP-0094
    public String getName() { return _name; }
    public String getCategory() { return _category; }
    public String getType() { return _type; }
    public String[] getNamespaces() { return _namespaces; }
    public PacketError fillAgentInfo(StreamElement agentElement, StreamEndPoint session) { 
        return null;
    }    
    public PacketError fillBrowseInfo(JID jid, StreamElement item, StreamEndPoint session) { 
        return null;
    }

    /**
     * Only the first identity is used; namespaces are filled in the feature set's iteration order,
     * so three features give an array of length three. Setting _initialized switches off the
     * browse fallback in process.
     */
    private void initialize(DiscoInfoQuery query) {
        if(Log.dbgon())
          Log.debug("[XMPPComponent:"+getJID()+"] parsing disco#info response");
        Iterator i = query.listIdentities().iterator();
        if (i.hasNext()) {
            DiscoIdentity di = (DiscoIdentity)i.next();
            _name = di.getName();                    
            _category = di.getCategory();                        
            _type = di.getType();      
	    if(Log.dbgon())
              Log.debug("[XMPPComponent:"+getJID()+"] identity name='"+_name+"' cat="+_category+" type="+_type);              
        }

        Set features = query.getFeatures();
        _namespaces = new String[features.size()];
        i = features.iterator();
        int n = 0;
        while (i.hasNext()) {
            _namespaces[n++] = (String)i.next();
        }            
        if(Log.dbgon())
          Log.debug("[XMPPComponent:"+getJID()+"] namespaces="+_namespaces);              
        _initialized = true;    
    }

    // disco#info and jabber:iq:browse results from the component
    public synchronized void process(StreamEndPoint session, Packet packet, DiscoHandler discoHandler) {

        // Only InfoQuery packets of type result are read; anything else is ignored.
        if (!(packet instanceof InfoQuery)) {
            return;
        }

        if (InfoQuery.RESULT.equals(packet.getType())) {
	    if(Log.dbgon())
              Log.debug("[XMPPComponent:"+getJID()+"] processing info/query result");              

            // For a disco#info result, an error child in either the query or the packet triggers a
            // follow-up request for NAME_AGENTS instead of initializing; session is a
            // StreamEndPoint, so the overload taking one is used.
            List queryNodes = packet.listElements(DiscoInfoQuery.NAME);
            if (queryNodes.size() > 0) {
                StreamElement query = (StreamElement)queryNodes.get(0);
                if (!query.listElements("error").isEmpty() || !packet.listElements("error").isEmpty()) {                    
                    sendInfoRequest(session, DiscoHandler.NAME_AGENTS);
                } else {
                    initialize((DiscoInfoQuery)query);
                }
                return;
            }

            // A browse result is read only while no disco#info result has initialized the session;
            // it leaves _initialized false, so a later disco#info result can still overwrite these
            // fields.
            if (!_initialized) {
                queryNodes = packet.listElements(DiscoHandler.NAME_BROWSE);
                if (queryNodes.size() > 0) {
                    StreamElement query = (StreamElement)queryNodes.get(0);
                    if (query.listElements("error").isEmpty() && packet.listElements("error").isEmpty()) {
                        // The browse reply's jid attribute becomes the display name.
                        _name = query.getAttributeValue("jid");                    
                        _category = query.getAttributeValue("category");                        
                        _type = query.getAttributeValue("type");                        

                        List features = query.listElements("ns");
                        _namespaces = new String[features.size()];
                        int n = 0;
                        Iterator i = features.iterator();
                        while (i.hasNext()) {
                            _namespaces[n++] = ((StreamElement)i.next()).normalizeText();
                        } 
                    }

                    return;
                }
            }
        }
    }

    public void processAuthentication(StreamEndPoint session, StreamElement query) {}
    public void processAgentInfo(StreamEndPoint session, StreamElement query) {}
    public void processBrowseResponse(StreamEndPoint session, StreamElement query) {}
    public void processInfoResponse(StreamEndPoint session, StreamElement query) {}
    public void processItemsResponse(StreamEndPoint session, StreamElement query) {}
    
    /**
     * Overload for a RemoteSession: the request comes from the server's own JID and goes out via
     * send(null, p).
     */
    private void sendInfoRequest(RemoteSession s, NSI name) {

        StreamDataFactory sdf = s.getDataFactory();
        try {
            Packet p = (Packet)sdf.createPacketNode(AbstractHandler.IQ_NAME, InfoQuery.class);
            p.setType(InfoQuery.GET);
            p.setFrom(NMS.getJID());
            p.setTo(getJID());
            StreamElement query = sdf.createElementNode(name, null);
            p.add(query);
            s.send(null,p);
        } catch (Exception e) { Log.printStackTrace(e); }        
    }

    /**
     * Overload for a StreamEndPoint: the request comes from that endpoint's hosted domain.
     */
    private void sendInfoRequest(StreamEndPoint s, NSI name) {

        StreamDataFactory sdf = s.getDataFactory();
        try {
            Packet p = (Packet)sdf.createPacketNode(AbstractHandler.IQ_NAME, InfoQuery.class);
            p.setType(InfoQuery.GET);
            p.setFrom(s.getHostedDomain());
            p.setTo(getJID());

            StreamElement query = sdf.createElementNode(name, null);
            p.add(query);

            s.send(p);
        } catch (Exception e) { Log.printStackTrace(e); }        
    }

    public StreamEndPoint getEndPoint(StreamEndPoint origin, JID jid, boolean create) {
        return getEndPoint(jid, create);
    }

    /**
     * Lookup order: null gives null, this component's own JID gives this, a realm user gives that
     * user's session for the resource, and otherwise a JID with a node in the component's domain
     * gets a new GatewayedEndPoint. The create flag is not consulted, and the new endpoint is not
     * stored here.
     */
    public StreamEndPoint getEndPoint(JID jid, boolean create) {
        if (jid == null) {
            return null;   
        }
       
	if (getJID().equals(jid)) {
	   return this;
	}

        BaseUser lu = getPrincipal(jid);
        if (lu != null) {
            return lu.getSession(jid.getResource());
        } else if (getJID().getDomain().equalsIgnoreCase(jid.getDomain()) && jid.hasNode()) {
            return new GatewayedEndPoint(this, jid);
        }
        return null;
    }

    public BaseUser getPrincipal(JID jid) {
        try {
            // Any lookup failure is treated as "no such user".
            return RealmManager.getUser(jid);
        } catch (Exception e) { return null; }
    }

    public synchronized void addGatewayedEndPoint(GatewayedEndPoint gwe) {
        _gatewayedEndPoints.put(gwe.getJID(), gwe);
    }

    public synchronized void removeGatewayedEndPoint(GatewayedEndPoint gwe) {
        _gatewayedEndPoints.remove(gwe.getJID());
    }

    public synchronized Iterator gatewayedEndPointsIterator() {
        // Returns an iterator over the live values, not over a copy.
        return _gatewayedEndPoints.values().iterator();
    }


    public ClientPacketDispatcher getDispatcher() {
           return componentDispatcher;
    }
 
    /**
     * @param id the key the endpoint is stored under
     * @return ComponentSASLEndPoint if any exists else null
     */
    public  ComponentSASLEndPoint getSASLEndPoint(String id) {
        // Null, empty or whitespace-only ids are rejected with a warning.
        if(null == id || 0 == id.trim().length())
        {
            Log.warning("[XMPPComponent:"+getJID()+"] getSASLEndPoint : Invalid id value : "+id);
            return null;
        }
        
        return (ComponentSASLEndPoint)saslEndPointMap.get(id);
    }

    public  void putSASLEndPoint(ComponentSASLEndPoint ep,String id) {
        if(null == id || 0 == id.trim().length())
        {
            Log.warning("[XMPPComponent:"+getJID()+"] putSASLEndPoint : Invalid id value : "+id);  
            return;
        }
        
        // An existing entry under the same id is replaced; the replaced one is only logged.
        ComponentSASLEndPoint nep = (ComponentSASLEndPoint)saslEndPointMap.put(id,ep);
        if(Log.dbgon())
           Log.debug("[XMPPComponentSession] adding new ComponentSASLEndPoint : "+id+" , size : "+ saslEndPointMap.size());
        
        if(null != nep)
        {
            Log.warning("[XMPPComponent:"+getJID()+"] replacing saslendpoint for : "+ id + " with : "+nep);
        }
    }

    public  void removeSASLEndPoint(ComponentSASLEndPoint ep,String id) {
        if(null == id || 0 == id.trim().length())
        {
            if(Log.dbgon())
            Log.debug("[XMPPComponent:"+getJID()+"] removeSASLEndPoint : Invalid id value : "+id);  
            return;
        }
        
        // Removes whatever is stored under id even if it is not ep; a mismatch is only logged at
        // debug level.
        ComponentSASLEndPoint nep = (ComponentSASLEndPoint)saslEndPointMap.remove(id);
        if(Log.dbgon())
           Log.debug("[XMPPComponentSession] removing ComponentSASLEndPoint : "+id+" , size : "+ saslEndPointMap.size());
        
        if(nep != ep)
        {
             if(Log.dbgon())
               Log.debug("[XMPPComponent:"+getJID()+"] instance mismatch while removing saslendpoint for : "+ id + " nep : "+nep + " , ep : "+ ep);
        }
        
    }

    /**
     * Closes the SASL provider of each stored endpoint, skipping null entries and providers, then
     * empties the map.
     */
    protected  synchronized void cleanSASLEndPoints()
    {
        Iterator iter = saslEndPointMap.values().iterator();
        ComponentSASLEndPoint ep= null;
        while(iter.hasNext())
        {
            ep = (ComponentSASLEndPoint)iter.next();
            if (null != ep && null != ep.getSASLProvider()) {
                ep.getSASLProvider().close();
            }
 
        }
        // clear the hashmap
        saslEndPointMap.clear();
    }

    /**
     * Throws and catches an exception only to log a stack trace showing the caller.
     */
    private static final void logBug(String method, JID jid) {
        try {            
            throw new Exception("Bug ?");
        } catch (Exception ex) {
            Log.printStackTrace("[XMPPComponent:"+jid+"] "+method+" called !",ex);
        }    
    }

    public boolean discoverableBy(StreamEndPoint ep, JID jid, String domain) { 
        // Discoverable only when the JID's domain equals domain exactly, which is case-sensitive;
        // a null JID is never discoverable.
        return jid != null && jid.getDomain().equals(domain);
    }

    public String getHostedDomainName() { 
        // The hosted-domain accessors log their use and return the server's values; the setters
        // store nothing.
        logBug("getHostedDomainName", getJID());
        return NMS.getName(); 
    }

    public JID getHostedDomain() { 
        logBug("getHostedDomain", getJID());
        return NMS.getJID(); 
    }

    public void setHostedDomainName(String domain) { 
        logBug("setHostedDomainName", getJID());        
    }

    public void setHostedDomain(JID domainJid) { 
        logBug("setHostedDomain", getJID());        
    }

    public  boolean isExplictGEEnabled() {
        return explictGEEnabled;
    }

    public  void setExplictGEEnabled(boolean explictGEEnabled) {
        this.explictGEEnabled = explictGEEnabled;
        if(Log.dbgon())
           Log.debug("[XMPPComponent:"+getJID()+"] setExplictGEEnabled : "+explictGEEnabled);
    }
    
    public  boolean isLogoutRequest(Packet packet) {
        // Without the explicit flag, an unavailable presence is a logout; with it, only a packet
        // whose NSI equals USER_LOGOUT_NSI is, and an unavailable presence is not.
        if(!isExplictGEEnabled())
        {
            return (packet instanceof Presence && Presence.UNAVAILABLE.equals(((Presence)packet).getType()));
            
        }
        else
        {
            NSI nsi = packet.getNSI();
            if(null != nsi && nsi.equals(GatewayedEndPoint.USER_LOGOUT_NSI))
            {
                return true;
            }
            
        }
        
        return false;
        
    }

    protected synchronized void updatePeer(PeerServer _peer)
    {
        // Holds this object's lock while sending to the peer for each available gatewayed
        // endpoint.
        Iterator iter = _gatewayedEndPoints.values().iterator();
        GatewayedEndPoint gep = null;
        
        while(iter.hasNext())
        {
            gep = (GatewayedEndPoint)iter.next();
            if(gep.isAvailable())
            {
                // For each available endpoint: presence first, then its active privacy list
                // packet, then its distributed memberships.
                _peer.send(gep.getPresence());
                // support 0016
                String listName = ((null != gep.getActivePrivacyList()))?gep.getActivePrivacyList().getName():null;
                Packet privacyPacket = AbstractHandler.createActivePrivacyListPacket(gep.getJID(),listName);
                if(null != privacyPacket)
                {
                    _peer.send(privacyPacket);
                }
                gep.mirrorDistributedMemberships(_peer);
            }
        }
    }
}
