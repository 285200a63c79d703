/*
 * Answers XMPP service-discovery requests (disco#items and disco#info) and the older agents and
 * browse queries by resolving the addressed entity to a Discoverable and letting it fill the
 * reply. Most handlers follow the same path: validate the packet, open a monitoring transaction
 * when monitoring is available, resolve the target through getDiscoverable, then send a result,
 * send an error, or only close the transaction when the Discoverable returns RELAYED. A static
 * table shared by all instances holds the key-to-Discoverable registrations made through
 * addDiscoverable and removeDiscoverable; lookups and every listing read it. A full JID with no
 * registered handler is passed to relay, which hands it to deliver for the user found by bare JID.
 * The class also implements Discoverable itself and describes the server, so domain-only addresses
 * always get an answer.
 */
package com.meltatra.im.server;

import com.sun.im.provider.RealmException;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.x.disco.DiscoInfoQuery;
import org.jabberstudio.jso.x.disco.DiscoItemsQuery;

public class DiscoHandler
  extends AbstractHandler
  implements Discoverable
{
  protected static final String NAMESPACE_BROWSE = "jabber:iq:browse";
  protected static final String NAMESPACE_AGENTS = "jabber:iq:agents";
  /**
   * Qualified names of each protocol's query child: listElements uses them to find the request
   * payload, and createElementNode uses them to build the reply.
   */
  protected static final NSI NAME_BROWSE = new NSI("query", "jabber:iq:browse");
  protected static final NSI NAME_AGENTS = new NSI("query", "jabber:iq:agents");
  private static final NSI NAME_ITEMS = new NSI("query", "http://jabber.org/protocol/disco#items");
  private static final NSI NAME_INFO = new NSI("query", "http://jabber.org/protocol/disco#info");
  
  /**
   * Names with no namespace for the ns, agent, item and name children built inside agents and
   * browse replies.
   */
  private static final NSI NSI_NS = new NSI("ns", null);
  private static final NSI NSI_AGENT = new NSI("agent", null);
  private static final NSI NSI_ITEM = new NSI("item", null);
  private static final NSI NSI_NAME = new NSI("name", null);
  
  /**
   * Stays null when NMS provides no monitor interface; the handlers then skip creating a
   * transaction and pass null on to the send calls.
   */
  static MonitorService discoService = null;
  static {
    MonitorInterface monitor = NMS.getMonitorInterface();
    if (monitor != null) {
      discoService = monitor.getService(MonitorElementName.DISCOVERY_SERVICE);
    }
  }
  
  /**
   * Empty: a packet given to this entry point gets no reply from this class.
   */
  public void process(StreamEndPoint session, Packet packet) {
  }
  
  /**
   * GET asks the resolved Discoverable to fill a fresh items query and sends that query back; SET
   * asks it to update its items. A null PacketError means success, RELAYED means the Discoverable
   * forwarded the packet itself, and any other error is returned to the sender.
   */
  public void processItemsQuery(StreamEndPoint session, Packet packet) {
    DiscoItemsQuery responseQuery = null;
    PacketError pe = null;
    
    JID to = packet.getTo();
    
    // Returns before a transaction is opened, so a rejected packet leaves no monitoring
    // transaction running.
    if (!session.validate(packet)) {
      return;
    }
    
    MonitorTransaction transaction = null;
    if (discoService != null)
    {
      transaction = discoService.createTransaction();
      transaction.start();
    }
    
    Discoverable d;
    // A missing recipient makes the lookup throw (to.toString() on null), and any exception from
    // the lookup becomes a jid-malformed error.
    try {
      d = getDiscoverable(session,to);
    }
    catch (Exception e)
    {
      session.sendError(packet, PacketError.MODIFY, "jid-malformed",
          "missing or malformed recipient", transaction);
      return;
    }
    
    if (Log.dbgon()) { Log.debug("[Disco] getDiscoverable : "+d); }
    
    // No handler for a full JID such as user@host/res means the query is for a single client, so
    // it is forwarded instead of answered here.
    if (d == null && to.hasNode() && to.hasResource())
    {
      relay(session,packet, transaction);
      return;
    }
    
    if (packet.getType() == InfoQuery.GET) {
      List queryNodes = packet.listElements(NAME_ITEMS);
      // Only the first disco#items query child is read; its node selects what the Discoverable
      // lists.
      DiscoItemsQuery query = (DiscoItemsQuery)queryNodes.get(0);
      
      StreamDataFactory fac = session.getDataFactory();
      responseQuery = (DiscoItemsQuery)fac.createElementNode(NAME_ITEMS, null);
      // With d null (a bare user JID the realm did not resolve), pe stays null and an empty items
      // list is sent as the result.
      if (d!=null) pe = d.fillItems(packet, responseQuery, to, query.getNode(),session);
      if (pe == null) {
        session.sendResult(packet, responseQuery, to, packet.getFrom(), transaction, null);
      }
      else if (pe != RELAYED) {
        session.sendError(packet,pe, transaction);
      }
      else if (transaction != null) {
        // RELAYED: the Discoverable has already forwarded the request, so no reply goes out and
        // only the transaction is closed.
        transaction.stop(0);
      }
    }
    else if (packet.getType() == InfoQuery.SET) {
      // Selects the child by the local name "query", not by the disco#items NSI used in the GET
      // branch.
      List queryNodes = packet.listElements("query");
      DiscoItemsQuery query = (DiscoItemsQuery)queryNodes.get(0);
      
      if (d!=null) pe = d.updateItems(packet, query, to, session);
      if (pe == null) {
        session.sendResult(packet, transaction);
      }
      else if (pe != RELAYED) {
        session.sendError(packet,pe, transaction);
      }
      else if (transaction != null) {
        transaction.stop(0);
      }
    }
    else {
      // Any IQ type other than GET or SET, including result and error, is rejected.
      session.sendError(packet,
          PacketError.MODIFY, "bad-request",
          "IQ request types are set or get, period.", transaction);
    }
  }
  
  /**
   * Disco info request.
   * Only GET is supported.
   */

  public void processInfoQuery(StreamEndPoint session, Packet packet) {
    PacketError pe = null;
    
    DiscoInfoQuery responseQuery = null;    
    
    JID to = packet.getTo();
    
    if (Log.dbgon()) {
      Log.debug("[Disco] info");
    }
    
    if (!session.validate(packet)) {
      return;
    }
    
    MonitorTransaction transaction = null;
    if (discoService != null)
    {
      transaction = discoService.createTransaction();
      transaction.start();
    }
    
    
    Discoverable d;
    try {
      d = getDiscoverable(session,to);
    }
    catch (Exception e)
    {
      session.sendError(packet, PacketError.MODIFY, "jid-malformed",
          "missing or malformed recipient", transaction);
      return;
    }
    
    if (Log.dbgon()) { Log.debug("[Disco] getDiscoverable : "+d); }
    
    // Same routing as the items query: a full JID with no handler goes to relay, which may answer
    // item-not-found.
    if (d == null && to.hasNode() && to.hasResource())
    {
      relay(session,packet,transaction);
      return;
    }
    
    if (packet.getType() == InfoQuery.GET) {
      List queryNodes = packet.listElements(NAME_INFO);
      DiscoInfoQuery query = (DiscoInfoQuery)queryNodes.get(0);
      
      StreamDataFactory fac = session.getDataFactory();
      responseQuery = (DiscoInfoQuery)fac.createElementNode(NAME_INFO, null);
      // The requested node is copied into the reply before filling, so the Discoverable sees it
      // through query.getNode() and the answer carries it back.
      responseQuery.setNode(query.getNode());
      // With d null the reply holds only the echoed node.
      if (d!=null) pe = d.fillInfo(packet, responseQuery, to, query.getNode(),session);
      
      if (pe == null) {
        session.sendResult(packet, responseQuery, to, packet.getFrom(), transaction, null);
      }
      else if (pe!=RELAYED) {
        session.sendError(packet,pe, transaction);
      }
      else if (transaction != null) {
        transaction.stop(0);
      }
    }
    else {
      session.sendError(packet,
          PacketError.MODIFY, "bad-request",
          "Only GET Disco Info IQ requests are supported.", transaction);
    }
  }
  
  
  /**
   * Lists every registered Discoverable as an agent element for a legacy agents GET. pe is never
   * assigned in this method, so a GET always ends in sendResult.
   */
  public void processAgentInfoRequest(StreamEndPoint session, Packet packet) {
    PacketError pe = null;
    
    if (Log.dbgon()) { Log.debug("[Agents] new packet"); }
    
    if (!session.validate(packet)) {
      return;
    }
    
    MonitorTransaction transaction = null;
    if (discoService != null)
    {
      transaction = discoService.createTransaction();
      transaction.start();
    }
    
    List queryNodes = packet.listElements(NAME_AGENTS);
    StreamElement query = (StreamElement)queryNodes.get(0);
    
    StreamDataFactory sdf = session.getDataFactory();
    
    if (packet.getType().equals(InfoQuery.GET)) {
      if (Log.dbgon()) { Log.debug("[Agents] get"); }
      StreamElement responseQuery = sdf.createElementNode(NAME_AGENTS, null);
      
      // Hashtable iteration order is unspecified, so the order of agents can differ between
      // replies.
      Iterator iter = _discoverables.entrySet().iterator();
      while(iter.hasNext()) {
        Map.Entry entry = (Map.Entry)iter.next();
        String domain = (String) entry.getKey();
        // Short keys become subdomains of the session's domain, e.g. key conference with session
        // domain example.org gives conference.example.org; keys with a dot are used as they are.
        if (domain.indexOf('.')<0)
          domain += "."+session.getJID().getDomain();
        Discoverable d = (Discoverable) entry.getValue();
        
        StreamElement agent = sdf.createElementNode(NSI_AGENT, null);
        agent.setAttributeValue("jid", domain);
        responseQuery.add(agent);
        // The PacketError returned here is not checked, and the agent element stays in the reply
        // whatever it returns.
        d.fillAgentInfo(agent, session);
        StreamElement name = sdf.createElementNode(NSI_NAME, null);
        name.add(sdf.createText(d.getName()));
        agent.add(name);
      }
      
      if (pe == null) {
        session.sendResult(packet, responseQuery, transaction);
      }
      else if (pe!=RELAYED) {
        session.sendError(packet,pe, transaction);
      }
      else if (transaction != null) {
        transaction.stop(0);
      }
    } else {
      session.sendError(packet,
          PacketError.CANCEL, "bad-request",
          "IQ request types are set or get, period.", transaction);
    }
  }
  
  /**
   * Looks up the owner of the target's bare JID and delivers the packet to them; a null user gives
   * item-not-found, and a RealmException gives internal-server-error carrying the exception
   * message.
   */
  private void relay(StreamEndPoint session, Packet packet, MonitorTransaction transaction)
  {
    try{
      BaseUser u = getUser(packet.getTo().toBareJID());
      if (u != null)
        deliver(session, packet, u, transaction);
      else
      {
        session.sendError(packet, PacketError.CANCEL, "item-not-found",packet.getTo().toString()+" not found",transaction);
      }
    } catch(RealmException re)
    {
      Log.printStackTrace(re);
      session.sendError(packet,PacketError.CANCEL, "internal-server-error",re.getMessage(),transaction);
    }
  }
  
  
  /**
   * Handles a legacy browse GET. No monitoring transaction is created here, so the send and relay
   * calls get none.
   */
  public void processBrowseRequest(StreamEndPoint session, Packet packet) {
    PacketError pe = null;
    Discoverable dis;
    
    if (Log.dbgon()) { Log.debug("[Browse] new packet"); }
    
    if (!session.validate(packet)) {
      return;
    }
    
    
    try {
      dis = getDiscoverable(session,packet.getTo());
    }
    catch (Exception e)
    {
      session.sendError(packet, PacketError.MODIFY, "jid-malformed",
          "missing or malformed recipient");
      return;
    }
    
    if (Log.dbgon()) { Log.debug("[Disco] getDiscoverable : "+dis); }
    
    // Only the first browse query child is read; its content is not used to build the reply.
    List queryNodes = packet.listElements(NAME_BROWSE);
    StreamElement query = (StreamElement)queryNodes.get(0);
    
    StreamDataFactory sdf = session.getDataFactory();
    
    if (packet.getType().equals(InfoQuery.GET)) {
      if (Log.dbgon()) { Log.debug("[Browse] get"); }
      StreamElement responseQuery = sdf.createElementNode(NAME_BROWSE, null);
      
      // Null means a user JID the realm did not resolve (domain-only JIDs resolve to this
      // handler), so the packet is forwarded.
      if (dis == null)
      {
        relay(session,packet,null);
        return;
      }
      // The returned PacketError is not checked; pe stays null and the filled query is sent as the
      // result.
      dis.fillBrowseInfo(packet.getTo(), responseQuery, session);
      
      if (pe == null) {
        session.sendResult(packet, responseQuery);
      }
      else if (pe!=RELAYED) {
        session.sendError(packet,pe);
      }
    } else {
      session.sendError(packet,
          PacketError.CANCEL, "bad-request",
          "IQ request types are set or get, period.");
    }
  }
  
  
  /***********************************
   *
   *               ROUTER INTERFACE
   *
   ***********************************/
  
  private static Hashtable _discoverables = new Hashtable();    /** Contains key->Discoverable pairs */
  
  
  /**
   * The first registration wins: an add for a key already present is only logged, so a replacement
   * needs removeDiscoverable first. Hashtable throws NullPointerException for a null key or a null
   * d.
   */
  public void addDiscoverable(String key, Discoverable d) {
    if (_discoverables.get(key)==null) {
      _discoverables.put(key, d);
      if (Log.dbgon()) { Log.debug("[Disco] new key: "+key+" new size="+_discoverables.size()); }
    } else {
      if (Log.dbgon()) { Log.debug("[Disco] key <"+key+"> already registered."); }
    }
  }
  
  
  public void removeDiscoverable(String key)
  {
    _discoverables.remove(key);
    if (Log.dbgon()) { Log.debug("[Disco] key <"+key+"> removed."); }
  }
  
  /**
   * Tries, in order: the full JID string, the bare JID, the first label of the domain
   * (conference.example.org gives key conference), then a realm lookup for user@host without a
   * resource. A domain-only JID that is still unresolved falls back to this handler. A result of
   * null therefore means a JID with a node.
   */
  private Discoverable getDiscoverable(StreamEndPoint session, JID jid) {
    Discoverable o = (Discoverable) _discoverables.get( jid.toString() );
    if ( o == null ) {
      o = (Discoverable) _discoverables.get( jid.toBareJID().toString() );
    }
    if ( o == null ) {
      String key = jid.getDomain();
      int i = key.indexOf(".");
      // i > 0 leaves a domain with no dot, or one that starts with a dot, unchanged as the key.
      if (i > 0) {
        key = key.substring(0,i);
      }
      
      o = (Discoverable) _discoverables.get( key );
    }
    
    if ( o == null &&
        jid.hasNode() &&
        !jid.hasResource() ) {
      try {
        // Lookup failures are logged and treated as not found, so the caller can relay or send an
        // empty reply.
        o = RealmManager.getUser(session.getUser() , jid);
      } catch (Exception e ) {
        Log.printStackTrace(e);
      }
    }
    
    if ( o == null && !jid.hasNode() ) {
      //This function is called only if disco is requested on server
      //so it is sure that DiscoHandler will reply
      o = this;
    }
    
    return o;
  }
  
  
  /***********************************
   *
   *                     DISCOVERABLE INTERFACE
   *
   ***********************************/
  
  public PacketError fillInfo(Packet packet, DiscoInfoQuery query, JID jid, String node, 
      StreamEndPoint session) {
    // The server describes itself only when the target is a domain or is missing; for a user JID
    // the query is left unchanged and success is returned.
    if(packet.getTo() == null || !packet.getTo().hasNode()) {
      query.addIdentity("server", "jabber",
          (null != jid) ? jid.getDomain() : session.getJID().getDomain());
      query.addIdentity("pubsub", "pep",
          null );
      query.setAttributeValue("jid",
          (null != jid) ? jid.getDomain() : session.getJID().getDomain());
      
        // Reads the node that processInfoQuery copied into the query, so the amp node returns the
        // AMP condition and action features instead of the general list.
        String[] ns = getNamespaces(query.getNode());
        for (int i=0;i<ns.length;i++) {
          query.addFeature(ns[i]);
        }
    }
      return null;
  }
  
  /**
   * Lists every registered Discoverable that agrees to be seen; when all domains may be exposed,
   * it also lists the connected S2S servers and every hosted domain except the target's own. The
   * node argument is not used.
   */
  public PacketError fillItems(Packet packet, DiscoItemsQuery query, JID jid, String node,
      StreamEndPoint session)
  {
    String jidDomain = jid.getDomain();
    String sessionDomain = session.getJID().getDomain();
    
    Iterator iter = _discoverables.entrySet().iterator();
    while(iter.hasNext()) {
      Map.Entry entry = (Map.Entry)iter.next();
      String domain = (String) entry.getKey();
      String entryDomain = domain;
      
      // Short keys are qualified with the target JID's domain, while the agents and browse
      // listings use the session's domain.
      if (domain.indexOf('.')<0)
          domain += "."+jidDomain;

      Discoverable d = (Discoverable) entry.getValue();
      // Visibility is asked of each Discoverable with the requester's JID and the target domain.
      if (d.discoverableBy(session, session.getJID(), jidDomain))
        query.addItem(new JID(domain),null,d.getName());
    }
    if(AccessControlHelper.canExposeAllDomains())
    {
      Iterator<String> iter1 = S2SSession.getServers().iterator();
      while(iter1.hasNext())
      {
        String domain = iter1.next();
        query.addItem(new JID(domain),null,getName());
      }
      
      Iterator<String> hostedDomainIter = RealmManager.getKnownHostedDomainsList().iterator();
      while(hostedDomainIter.hasNext())
      {
        String domain = hostedDomainIter.next();
        // Case-insensitive, so a hosted domain that matches the target apart from letter case is
        // still left out.
        if( !domain.equalsIgnoreCase(jidDomain) )
          query.addItem(new JID(domain),null,getName());
      }
    }
    return null;
  }

  /**
   * The server's own item list cannot be changed: every SET is answered with auth/forbidden.
   */
  public PacketError updateItems(Packet packet, DiscoItemsQuery query, JID jid, StreamEndPoint session) {
    return session.getDataFactory().createPacketError(PacketError.AUTH, "forbidden");    
  }

  
  public String getName() {
    return "XMPP Server";
  }
  
  
  public String getCategory() {
    return "server";
  }
  
  
  public String getType() {
    return "jabber";
  }
  
  
  /**
   * The general feature list, the same as getNamespaces with a null node.
   */
  public String[] getNamespaces() {
    return getNamespaces(null);
  }
  
  
  public String[] getNamespaces(String node) {
    // Only the exact AMP namespace string as node gives the AMP list; any other node, or null,
    // gets the general list.
    if (null != node && node.equals("http://jabber.org/protocol/amp")) {
      return new String[] {
        "http://jabber.org/protocol/amp?condition=deliver",
        "http://jabber.org/protocol/amp?condition=match-resource",
        "http://jabber.org/protocol/amp?condition=expire-at",
        "http://jabber.org/protocol/amp?action=drop",
        "http://jabber.org/protocol/amp?action=error",
        "http://jabber.org/protocol/amp?action=defer",
        "http://jabber.org/protocol/amp?action=notify",
        "http://jabber.org/protocol/amp?action=alert",
      };
    }
    
    return new String[] {
      "jabber:client",
        "jabber:iq:time",
        "jabber:iq:version",
        "jabber:iq:search",
        "http://jabber.org/protocol/disco#items",
        "http://jabber.org/protocol/disco#info",
        "http://jabber.org/protocol/caps",
        "jabber:iq:browse",
        "http://jabber.org/protocol/pubsub#publish",
        "http://jabber.org/protocol/amp",
        "http://jabber.org/protocol/amp#std-actions",
        "http://jabber.org/protocol/amp#std-conditions",
    };
  }
  
  /**
   * Returns cancel/not-allowed, which processAgentInfoRequest does not check.
   */
  public PacketError fillAgentInfo(StreamElement agentElement, StreamEndPoint session) {
    return session.getDataFactory().createPacketError(PacketError.CANCEL, "not-allowed");
  }
  
  
  /**
   * Builds the server's own browse entry with its namespaces, then one item per visible
   * Discoverable, then, when all domains may be exposed, the S2S servers and the other hosted
   * domains. Returns null in every case.
   */
  public PacketError fillBrowseInfo(JID jid, StreamElement query, StreamEndPoint session)
  {
    String sessionDomain = session.getJID().getDomain();
    
    StreamDataFactory sdf = session.getDataFactory();
    
    // The target's domain is only passed to discoverableBy; the jid attribute and the short-key
    // suffix use the session's domain.
    String jidDomain = (null == jid) ? sessionDomain : jid.getDomain();
    
    query.setAttributeValue("category", getCategory());
    query.setAttributeValue("type", getType());
    query.setAttributeValue("jid",sessionDomain);
    query.setAttributeValue("name",getName());
    
    String[] ns = getNamespaces();
    for(int i=0;i<ns.length;i++) {
      StreamElement n = sdf.createElementNode(NSI_NS,null);
      n.addText(ns[i]);
      query.add(n);
    }
    
    
    /** add others **/
    
    
    if (Log.dbgon()) { Log.debug("[Disco] enumerating, size="+_discoverables.size()); }
    
    Iterator iter = _discoverables.entrySet().iterator();
    while(iter.hasNext()) {
      Map.Entry entry = (Map.Entry)iter.next();
      String domain = (String) entry.getKey();
      if (domain.indexOf('.')<0)
          domain += "."+sessionDomain;
      
      if (Log.dbgon()) { Log.debug("[Disco] enumerating, key="+domain); }
      
      Discoverable d = (Discoverable) entry.getValue();
      if (d.discoverableBy(session, session.getJID(), jidDomain)) {
        StreamElement item = sdf.createElementNode(NSI_ITEM,null);
        
        item.setAttributeValue("jid", domain);
        if (d.getName()!=null) item.setAttributeValue("name",d.getName());
        if (d.getCategory()!=null) item.setAttributeValue("category",d.getCategory());
        if (d.getType()!=null) item.setAttributeValue("type",d.getType());
        
        // ns is reused for each entry, and a Discoverable may return null to list no namespaces.
        ns = d.getNamespaces();
        if (ns!=null) for(int i=0;i<ns.length;i++) {
          StreamElement n = sdf.createElementNode(NSI_NS,null);
          n.addText(ns[i]);
          item.add(n);
        }
        query.add(item);
        if (Log.dbgon()) { Log.debug("[Disco] enumerating, added "+item); }
      }
    }
    
    if(AccessControlHelper.canExposeAllDomains())
    {
      Iterator<String> iter1 = S2SSession.getServers().iterator();
      while(iter1.hasNext())
      {
        String domain = iter1.next();
        // Each item carries the peer domain as its jid attribute.
        StreamElement item = sdf.createElementNode(NSI_ITEM,null);
        item.setAttributeValue("jid", domain);
        
        item.setAttributeValue("name",getName());
        item.setAttributeValue("category",getCategory());
        item.setAttributeValue("type",getType());
        query.add(item);
      }

      Iterator hostedDomainIter = RealmManager.getKnownHostedDomainsList().iterator();
      while(hostedDomainIter.hasNext())
      {
        String domain = (String)hostedDomainIter.next();
        // The session's own domain is already the top-level entry, so it is skipped here, compared
        // case-insensitively.
        if(domain.equalsIgnoreCase(sessionDomain))
          continue;
        StreamElement item = sdf.createElementNode(NSI_ITEM,null);
        item.setAttributeValue("jid", domain);
        
        item.setAttributeValue("name",getName());
        item.setAttributeValue("category",getCategory());
        item.setAttributeValue("type",getType());
        query.add(item);
      }
      
    }
    
    return null;
  }
  
  /**
   * The server entry can be seen by every requester in every domain.
   */
  public boolean discoverableBy(StreamEndPoint ep, JID jid, String domain) {
    return true;
  }
}
