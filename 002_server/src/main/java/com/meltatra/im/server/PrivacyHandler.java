package com.meltatra.im.server;

import com.sun.im.provider.RealmException;
import com.sun.im.provider.UserSettingsStorageProvider;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.x.core.PrivacyItem;
import org.jabberstudio.jso.x.core.PrivacyList;
import org.jabberstudio.jso.x.core.PrivacyQuery;
import org.jabberstudio.jso.x.core.RosterItem;
import org.netbeans.lib.collab.xmpp.JIDUtil;
import org.xml.sax.SAXException;

/** Handles packet requests regarding Privacy Rules
  */
public class PrivacyHandler extends AbstractHandler {
    UserSettingsStorageProvider us = RealmManager.getUserSettingsStorageProvider();
      
    protected static final NSI QUERY_NSI = new NSI("query", "jabber:iq:privacy");
    
    static MonitorService getService = null;
    static MonitorService setService = null;
    static {
        MonitorInterface monitor = NMS.getMonitorInterface();
        if (monitor != null) {
            getService = monitor.getService(MonitorElementName.PRIVACY_RETRIEVAL_SERVICE);
            setService = monitor.getService(MonitorElementName.PRIVACY_UPDATE_SERVICE);
        }
    }
    
    public void process(StreamEndPoint session, Packet packet) {
	// Users who are not local get an empty result and nothing is changed.
	if (!(session.getUser() instanceof LocalUser)) {
	    session.sendResult(packet);
	    return;
	}

	PacketError pe = null; // exception
	StreamElement responseQuery = null; // result query element
	LocalUser user = (LocalUser) session.getUser();
	StreamDataFactory sdf = session.getDataFactory();
        MonitorTransaction transaction = null;
        
        // make sure it's valid
	if (!session.validate(packet)) return;
                
        // extract the IQ request and query data
	List queryNodes = packet.listElements(QUERY_NSI);
	// This assumes the validated packet carries at least one privacy query element.
	PrivacyQuery query = (PrivacyQuery) queryNodes.get(0);
        
	// ==== SET privacy rules
	if (packet.getType() == InfoQuery.SET) {
            // Requests relayed from a peer server are not monitored, so only sessions hosted here
            // open a transaction.
            if (setService != null  && !session.hostedOnPeer()) {
                transaction = setService.createTransaction();
                transaction.start();
            }
	    // self update? or packet for another session?
	    if (packet.getTo() != null && packet.getTo().hasNode()
		&& !session.getUser().getJID().match(packet.getTo())) {
		// A set addressed to another user is delivered instead of being applied as a change
		// here.
		deliver(session, packet, transaction);
		return;
	    }
	    
	    // prepare a reply packet
	    responseQuery = sdf.createElementNode(QUERY_NSI, null);
	    StreamElement list = null;
	    
	    // only one update per packet
	    try {
		List l = query.listElements();
		// Exactly one directive is allowed: active, default or a single list.
		if (l.size() != 1) {
                    pe = sdf.createPacketError(PacketError.MODIFY, "bad-request");
                    pe.setText("Set privacy request with more than one directive");
		} else {
		    String name = null;
		    if (query.hasActive()) {
			// --- activate a new list or deactivate list
			user.getPrivacy(session, false); // lock rules for r/o
			try {
			    name = query.getActive();
			    if ((name == null) || name.equals("")) {
				user.deactivatePrivacyList(session);
			    } else if (!user.activatePrivacyList(name, session)) {
				pe = sdf.createPacketError(PacketError.CANCEL, "item-not-found");
				pe.setText("Unknown privacy list: " + name);
			    } 
			} finally {
			    user.releasePrivacy();
			}
                        // A change made on this server is replicated to peers. Peers never
                        // re-broadcast.
                        if (!session.hostedOnPeer()){
                            // need to send the packet to other clusters as well
                            PeerServer.broadcast(packet, session.getUser());    
                        }
                        
                        
		    } else if (query.hasDefault()) {
			// --- set or remove the default list
                        boolean needBroadcast = false;
			name = query.getDefault();
                        // A peer relays only changes that have already been saved, so this side
                        // updates the in-memory rules and reloads the user without saving or
                        // broadcasting.
                        if (session.hostedOnPeer()){        // Message from peer for save
                            PrivacyQuery privacy = user.getPrivacy(session, true); // r/w
                            if ((name == null) || name.trim().equals("")) {
                                privacy.removeDefault();
                            } else {
                                privacy.setDefault(name);
                            }
                            //update privacy rule
                            user.releasePrivacy();
                            try {
                                RealmManager.refreshUser(user, user.getUID());
                            } catch (RealmException rex) {
                                if (Log.dbgon()) {
                                    Log.printStackTrace("Unable to reload properties , pool could go out of sync", rex);                                 
                                    
                                }
                            }
                        }
                        else {              // Message from iIMC for save
                            PrivacyQuery privacy = user.getPrivacy(session, true); // r/w
                            String currDefault = privacy.getDefault();
                            if ((name == null) || name.trim().equals("")) {
                                // The default cannot change while another resource of this user is
                                // using the current default list. In that case the lock is
                                // released and a conflict is reported.
                                if (!user.isPrivacyListInUse(currDefault, session)) {
                                    privacy.removeDefault();
                                    //need to save it now so that all clusters can load it 
                                    user.savePrivacy();
                                    needBroadcast = true;
                                    if (Log.dbgon()) {
                                        Log.debug("[Privacy] modified privacy list");
                                        }
                                    } else {                               
                                    user.releasePrivacy();
                                    pe = sdf.createPacketError(PacketError.CANCEL, "conflict");
                                    pe.setText("Privacy list " + name + " is in use by other resources.");
                                    // don't send notification to other clusters
                                    }                        
                            } else {
								// check if the list is valid
								if (privacy.getPrivacyList(name) != null) {
										if (!user.isPrivacyListInUse(currDefault, session)) {    
										   privacy.setDefault(name);
										   user.savePrivacy();
										   needBroadcast = true;
										   if (Log.dbgon()) {
													Log.debug("[Privacy] modified privacy list");
											}
									} else {
										user.releasePrivacy();
										pe = sdf.createPacketError(PacketError.CANCEL, "conflict");
										pe.setText("Privacy list " + name + " is in use by other resources.");
										// don't send notification to other clusters
									}
								} else {
										user.releasePrivacy();
										pe = sdf.createPacketError(PacketError.CANCEL, "item-not-found");
										pe.setText("Unknown privacy list: " + name);
								}
							}
                            if (needBroadcast){// if no need to replicate then skip
                                PeerServer.broadcast(packet, session.getUser());
                            }
                        }
			// Default changes are not pushed to the user's other sessions.
			list = null; // no notification to the user's sessions
		    } else {
			// --- Create a privacy list or edit (add or remove) an item(s) on a
			// list
			list = (PrivacyList) query.listPrivacyLists().get(0);
                        name = list.getAttributeValue("name");
			if (list.getLocalName().equals("list")) {
			    if (name != null) {
                                boolean modified = true;
                                PrivacyQuery privacy = user.getPrivacy(session, true); // r/w
				// The edited list is taken by name from the request, so the later copy is
				// independent of the request packet.
				list = query.getPrivacyList(name);

				// remove the old list and add the new
                                PrivacyList current = privacy.getPrivacyList(name);                        
                                if (current != null) {
                                    // The stored list is removed first. A non-empty request then
                                    // replaces it, and an empty one deletes it.
                                    privacy.remove(current);
                                }

                                PrivacyList apl = session.getActivePrivacyList();
                                
				if (!list.listElements().isEmpty()) {
                                    // add the new list
                                    privacy.add((StreamElement) list.copy());
                                    // If this session is using the replaced list, it is
                                    // re-activated so the new items take effect.
                                    if ((apl != null) && (apl.getName().equals(name))) {
                                        if (Log.dbgon()) {
                                            Log.debug("[Privacy] Refreshed the active privacy list: " + name);
                                                
                                        }
                                        user.activatePrivacyList(name, session);
                                    }                        
				} else {
                                    // An empty list that is in use by another resource cannot be
                                    // deleted. The removed copy is restored.
                                    if (user.isPrivacyListInUse(name, session)) {
                                        pe = sdf.createPacketError(PacketError.CANCEL, "conflict");
                                        pe.setText("Privacy list " + name + " is in use by other resources.");
                                        privacy.add(current);
                                        modified = false;	    
                                    }
                                    else if (current == null) {
                                        pe = sdf.createPacketError(PacketError.CANCEL, "item-not-found");
                                        pe.setText("Privacy list " + name + " does not exist");
                                        privacy.add(current);
                                        modified = false;	    
                                    }
                                    else {
                                        // Remember to de-activate...
                                        if ((apl != null) && (apl.getName().equals(name))) {
                                            user.deactivatePrivacyList(session);
                                        }
                                        // ... and to remove the default list, too
                                        if (privacy.getDefault().equals(name)) {
                                            privacy.removeDefault();
                                        } 
                                    }      
                                }
                                
                                // Saving and broadcasting happen only for local sessions. On a
                                // peer, or when nothing changed, the write lock is only released.
                                if (modified && !session.hostedOnPeer()) {
                                    user.savePrivacy();
                                    if (Log.dbgon()) {
                                        Log.debug("[Privacy] modified/added privacy list: " + list);
                                    }
                                    PeerServer.broadcast(packet, session.getUser());
                                } else {
                                    user.releasePrivacy();	    
                                }
                                // A change relayed from a peer reloads the user from the realm so
                                // this server stays in step.
                                if (modified && session.hostedOnPeer()) {
                                    try{
                                        RealmManager.refreshUser(user, user.getUID());
                                    }catch (RealmException rex){
                                        if (Log.dbgon()) {
                                            Log.printStackTrace("Unable to reload properties , pool could go out of sync", rex);                                         
                                        }
                                    }
                                }
                            }
			    else {
				pe = sdf.createPacketError( PacketError.MODIFY, "bad-request");
				pe.setText("missing privacy list name");
			    }
			} else {
			    // The write lock has not been taken on this path, so the release only balances the
			    // handling.
			    user.releasePrivacy(); // throw away changes
			    pe = sdf.createPacketError(PacketError.MODIFY, "bad-request");
			    pe.setText("Unrecognized privacy element: " + list.getLocalName());
			}
		    }
		}
	    } catch (Exception e) {
		// Any failure drops uncommitted changes by releasing the lock and replies with
		// internal-server-error.
		user.releasePrivacy(); // throw away changes
		Log.printStackTrace(e);
		pe = sdf.createPacketError(PacketError.CANCEL, "internal-server-error");
		pe.setText(e.getMessage());
	    }
	    
	    if (pe == null) {
                if (!session.hostedOnPeer()){  // Message from iIMc
                    // Sending the result completes the transaction, so it is set to null to keep
                    // it from being stopped twice.
                    session.sendResult(packet, responseQuery, transaction);
                    transaction = null;
                }
				if (list != null) {
				    // notify the online client that his/her privacy
				    // has changed.
					list.clearElements();
					packet.setFrom(null);
					if (!session.hostedOnPeer()) {
                        user.broadcast(packet, session, null, true);
					}
				}
                if(transaction != null)transaction.stop(0);
				
			} else {
                 if (!session.hostedOnPeer()){ 
                     session.sendError(packet, pe, transaction);
                 }else{
                     // Peer requests get no error reply. Only the transaction is ended, with
                     // status 2.
                     if(transaction != null)transaction.stop(2);
                 }
            }
            
          
        } // ==== GET  - retrieve privacy rules
        else if (packet.getType() == InfoQuery.GET) {
	    assert (!session.hostedOnPeer());
            // GET requests are never relayed from peers. This still returns quietly if assertions
            // are disabled.
            if (session.hostedOnPeer()){
                return;
            }
            if (getService != null){               
                transaction = getService.createTransaction();
                transaction.start();
            }
            // prepare a reply packet
            responseQuery = sdf.createElementNode(QUERY_NSI, null);
            PrivacyQuery privacy = user.getPrivacy(session, false); // r/o
            try {
                List l = query.listElements("list");
                // A query with no list element returns every list name without items, plus the
                // default and the session's active list.
                if (l.isEmpty()) {
                    Iterator<PrivacyList> i = privacy.listPrivacyLists().iterator();
                    while (i.hasNext()) {
                        PrivacyList pl = (PrivacyList) i.next().copy();
                        // Items are cleared on a copy, so the stored lists keep their items.
                        pl.clearElements(); // remove the items
                        responseQuery.add(pl);
                    }
                    // add default list
                    String defaultList = privacy.getDefault();
                    if (!defaultList.equals("")) {
                        ((PrivacyQuery) responseQuery).setDefault(defaultList);
                    }
                    // add active list
                    PrivacyList list = session.getActivePrivacyList();
                    if (list != null) {
                        ((PrivacyQuery) responseQuery).setActive(list.getName());
                    }
                } else if (l.size() != 1) { // only one privacy list per packet is allowed
                    pe = sdf.createPacketError(PacketError.MODIFY, "bad-request");
                    pe.setText("Can only request one privacy list.");
                } else {
                    String name = ((StreamElement) l.get(0)).getAttributeValue("name");
                    if (Log.dbgon())Log.debug("[Privacy] Retrieving "+name);
                    PrivacyList pl = privacy.getPrivacyList(name);
                    if (pl != null) {
                        pl = (PrivacyList) pl.copy(); // copy to avoid manipulation during
                        // packet transmission
                        responseQuery.add(pl);
                        if (Log.dbgon())Log.debug("[Privacy] Returning "+pl);
                    } else {
                        pe = sdf.createPacketError(PacketError.CANCEL, "item-not-found");
                        pe.setText("Unknown privacy list: " + name);
                    }
                }
            } catch (Exception e) {
                Log.printStackTrace(e);
                pe = sdf.createPacketError(PacketError.CANCEL, "internal-server-error");
                pe.setText(e.getMessage());
            } finally {
                // The read lock taken above is released on every path.
                user.releasePrivacy();
            }

            if (pe == null) {
                session.sendResult(packet, responseQuery, transaction);
            } else {
                session.sendError(packet, pe, transaction);
            }
        } else {
             session.sendError(packet, PacketError.MODIFY, "bad-request",
                      "IQ request types are set or get, period.");
        }
    }
    
    /** Evaluates the specified packet against the current privacy rules.
     * 
     * @param packet The packet in question
     * @param u The user (in the case of incoming packets, this is the recipient;
     *  in the case of outgoing packets, this is the sender).
     * @param pl The rules to evaluate
     * @param in True for incoming packets, false for outgoing
     * @return True for packet allowed
     */
    public static boolean
    evaluate(Packet packet, LocalUser u, PrivacyList pl, boolean in) {
	// A null list means there are no rules, so everything is allowed.
	if (pl == null) {
	    return true;
	}

	// do not block stanzas that contain a value of "result" for the 'type' attribute
        // do not block stanzas that contain a value of "error" for the 'type' attribute
	if ((packet instanceof InfoQuery) && 
	          (((InfoQuery)packet).getType().equals(InfoQuery.RESULT) ||
	        		  ((InfoQuery)packet).getType().equals(Packet.ERROR))) return true;

	// do not block presence stanzas of type "subscribe", "subscribed",
	// "unsubscribe", or "unsubscribed"
	if ((packet instanceof Presence) && 
	    	(Presence.SUBSCRIBE.equals(packet.getType()) ||
	    	Presence.SUBSCRIBED.equals(packet.getType()) ||
	    	Presence.UNSUBSCRIBE.equals(packet.getType()) ||
	    	Presence.UNSUBSCRIBED.equals(packet.getType()))) return true;
	
	// determine the subject (the other party of the packet)
	JID subject;
	if (in) {
	    subject = packet.getFrom();
	} else {
	    subject = packet.getTo();
	}
	// A packet without a counterpart address in the relevant direction is never blocked.
	if (subject == null) {
	    return true; //packets without either a to or from are presumed fine
	}
        // The subject is compared as a bare JID; a pattern that carries a resource is compared
        // with the full address.
        subject = bareJID(subject); // normalize to bare jid
	
	// allowed unless a matching item denies it
        boolean allow = true;
	PrivacyItem relevant = null; // the item relevant to the packet
        
        List l = pl.listItems();
        
        // internal state error
        if (l == null) {
            // A list without items allows the packet.
            return true;
        }
        Iterator i = l.iterator();           
        while (i.hasNext()) {
            PrivacyItem item = (PrivacyItem) i.next();
            // has to match & be numerically before the last matched item
            if ( (relevant == null || item.getOrder() < relevant.getOrder()) &&
		matches(item, packet, in)) {
    		PrivacyItem.Type type = item.getType();
    		boolean itemMatched = false;
    		// empty item always matches
                if(type == null){
                    itemMatched = true;
                }
                else if (type.equals(PrivacyItem.JID)) {
                    JID pattern = item.getJIDValue();
                    if (Log.dbgon()) {
                        Log.debug("PATTERN : " + pattern + " SUBJECT: " + subject);
                    }
                    // empty value
                    if (pattern == null) {
                        itemMatched = true;
                    } else if (pattern.getNode() == null || pattern.getNode().length() <= 0) {
                        if (pattern.getResource() != null) {
                            // the resource holds an LDAP group dn
                            itemMatched = checkLDAPGroup(pattern, subject, u);
                        } else {
                            itemMatched = pattern.getDomain().equals(subject.getDomain());
                        }
                    } else {                       
                        if (pattern.hasResource()) {
                            itemMatched = pattern.equals(in ? packet.getFrom() : packet.getTo());
                        } else {
                            itemMatched = pattern.equals(subject);    
                        }
                    }
                } else if (type.equals(PrivacyItem.GROUP)) {
                    StreamElement rosterItem = u.getRosterItem(subject.toString());
                    String pattern = item.getGroupValue();
                    // empty value, pattern does not match rosterItem will not match
                    if (pattern != null && rosterItem != null && RosterHandler.hasGroup(rosterItem, pattern)) {
                        itemMatched = true;
                        }
                    } else if (type.equals(PrivacyItem.SUBSCRIPTION)) {
                    StreamElement rosterItem = u.getRosterItem(subject.toString());
                    RosterItem.SubscriptionType subType = item.getSubscriptionValue();
                    if (rosterItem != null) {
                        // exact match
    			    if (subType.toString().equals(rosterItem.getAttributeValue("subscription"))) {
                                itemMatched = true;
    			    }    
                        // "both" also covers "to" and "from"
                        if ((RosterItem.TO.equals(subType) || RosterItem.FROM.equals(subType)) && RosterItem.BOTH.toString().equals(rosterItem.getAttributeValue("subscription"))) {
                            itemMatched = true;
                        }
    			}
                }
              if (Log.dbgon()) {
                  Log.debug("PrivacyHandler#evaluate[" + u.getUID() + "] type="+item.getType()+ " action="+item.getAction()+" value="+item.getValue()+" subject="+subject+" match="+itemMatched);
              }
              if (itemMatched) {
                        relevant = item;
                        // A matching item sets the result to allow unless its action is DENY. A
                        // later item with a lower order can still override it. If nothing matches,
                        // the packet stays allowed.
                        allow = !item.getAction().equals(PrivacyItem.DENY);
              }
	  }
	}
        if (Log.dbgon()) {
            Log.debug("PrivacyHandler#evaluate[" + u.getUID() + "]  Returning " + allow);
                
        }
	return allow;
    }
    
    /** Builds a privacy query from the XML presented.
     * 
     * @param xml the privacy lists as XML
     * @param session the session whose data factory builds the query
     */
    protected static PrivacyQuery
    buildQuery(String xml, StreamEndPoint session)
    throws SAXException, IOException, ParserConfigurationException {
        // The query is built from stored XML. Default entries set the default, and every other
        // child element becomes a list.
        PrivacyQuery privacy = (PrivacyQuery) session.getDataFactory().createExtensionNode(QUERY_NSI, PrivacyQuery.class);
        StreamElement x = session.importElement(parseXML(xml));
        Iterator l = x.listElements().iterator();
        while (l.hasNext()) {
            StreamElement list = (StreamElement) l.next();
            list.listElements();
            if (list.getLocalName().equals("default")) {
                privacy.setDefault(list.getAttributeValue("name"));
            } else {
                PrivacyList pl = privacy.addPrivacyList(list.getAttributeValue("name"));
                Iterator i = list.listElements().iterator();
                while (i.hasNext()) {
                    StreamElement item = (StreamElement) i.next();
                    PrivacyItem pi; 
                    // Any action other than DENY, including a missing one, becomes ALLOW.
                    if (PrivacyItem.DENY.equals(item.getAttributeValue("action"))) {
                        pi = pl.addItem(PrivacyItem.DENY);
                   } else {
                       pi = pl.addItem(PrivacyItem.ALLOW);
                    }
                   // A missing or non-numeric order makes parseInt throw, which aborts the whole
                   // build.
                   pi.setOrder(Integer.parseInt(item.getAttributeValue("order")));
                   String sType = item.getAttributeValue("type");
                   // An unknown or missing type leaves the item untyped, and evaluate treats such
                   // an item as always matching.
                   if (PrivacyItem.JID.equals(sType)) {
                     pi.setType(PrivacyItem.JID);
                     } else if (PrivacyItem.GROUP.equals(sType)) {     
                     pi.setType(PrivacyItem.GROUP);
                     } else if (PrivacyItem.SUBSCRIPTION.equals(sType)) { 
                     pi.setType(PrivacyItem.SUBSCRIPTION);
                     }
                   pi.setValue(item.getAttributeValue("value"));
                    // All packet kinds start as off. Only the listed child elements turn them on,
                    // and an item with none of them applies to every kind.
                    boolean granular = false;
                    pi.setAppliedToPresenceIn(false);
                    pi.setAppliedToPresenceOut(false);
                    pi.setAppliedToMessage(false);
                    pi.setAppliedToIQ(false);
                    if (!item.listElements("presence-in").isEmpty()) {
                        pi.setAppliedToPresenceIn(true);
                        granular = true;
                   }
                    if (!item.listElements("presence-out").isEmpty()) {
                        pi.setAppliedToPresenceOut(true);
                        granular = true;
                    }
                    if (!item.listElements("message").isEmpty()) {
                        pi.setAppliedToMessage(true);
                        granular = true;
                    }
                    if (!item.listElements("iq").isEmpty()) {
                        pi.setAppliedToIQ(true);
                        granular = true;
                    }                                            
                    if (!granular) {
                        pi.setAppliedToPresenceIn(true);
                        pi.setAppliedToPresenceOut(true);
                        pi.setAppliedToMessage(true);
                        pi.setAppliedToIQ(true);
                        }
                    }
                }
            }
	    return privacy;
    }
    
    /** Evaluates whether this item applies to the passed
     * packet, given its direction
	 * @param item This item
	 * @param packet The packet to check against
	 * @param in True for incoming packets; false for outgoing
	 * @return True if this item matches
      */
	private static boolean
	matches(PrivacyItem item, Packet packet, boolean in) {
	    boolean m = false;
	    // Presence-out applies only to outgoing packets. Message, presence-in and IQ apply only to
	    // incoming ones.
	    if (item.isAppliedToPresenceOut()) {
		// Each check runs only while no earlier check has matched, so the first applicable kind
		// decides.
		m = !in && (packet instanceof Presence);
	    } 
	    
	    if (!m && item.isAppliedToMessage()) {
		m = in && (packet instanceof Message);
	    }
	    if (!m && item.isAppliedToPresenceIn()) {
		m = in && (packet instanceof Presence);
	    }

	    if (!m && item.isAppliedToIQ()) {
		m = in && (packet instanceof InfoQuery);
	    }
	    
	    // An item with no child elements applies to every packet type and direction.
	    if (!m && item.listElements().size() == 0) {
		m = true;
	    }
	    
	    return m;
	}

/**
 * Checks whether the subject is a member of the LDAP group whose
 * dn (RFC 2253 format) is carried in the resource of the given JID,
 * e.g. dn:CN=Group Name,OU=Groups,o=example
 */
	private static boolean
	checkLDAPGroup(JID jid, JID subject, LocalUser u){
            String dn = JIDUtil.decodedResource(jid);
            if(Log.dbgon()) Log.debug("[PrivateHandler] checkLDAPGroup dn: "+dn);
	    NMSGroup group = null;
        try {
            group =  RealmManager.getGroup(u, dn,false);
            // If the group cannot be resolved, the pattern JID is compared directly with the
            // subject.
            if (group == null) {
            return jid.equals(subject);
        }
        return group.hasMember(new IMPrincipal(subject.getNode(),subject.getDomain()));  
	    } catch (Exception e) {
            return false;
	    }
	}

}
