/*
 * Handles XMPP presence stanzas on the server. It broadcasts or unicasts presence updates,
 * processes subscription requests and replies, answers probes, and builds outgoing presence
 * packets. update routes a presence in one of four ways: to a single addressed session, through
 * updateLocal for local client sessions, through updatePeerPresence for sessions hosted on a peer,
 * or to peer servers for remote users. A session's first available and first unavailable presence
 * are detected before session.updatePresence overwrites the stored presence. These two events
 * drive the setup and teardown of listeners on roster contacts, news channels and group chats.
 * Each subscription and probe entry point times its work with a monitor transaction when the
 * matching static service exists. Every roster read is paired with releaseRoster or saveRoster.
 */
package com.meltatra.im.server;

import com.sun.im.provider.RealmException;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.StreamContext;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.StreamNamespace;
import org.jabberstudio.jso.StreamObject;
import org.jabberstudio.jso.x.core.RosterItem;
import org.netbeans.lib.collab.util.StringUtility;
import org.xml.sax.SAXException;

public class PresenceHandler extends AbstractHandler {

    /**
     * Supplies news rosters, decides whether a subscription request must be asked of the contact,
     * and records subscription state changes.
     */
    private RosterHandler rosterHandler;
    /**
     * Resolves news channel ids to channels when news listeners are added or removed.
     */
    private NewsHandler newsHandler;
    
    /**
     * Element name with no namespace, passed to the data factory every time a presence packet is
     * created here.
     */
    static NSI NAME = new NSI("presence", null);
    private static final String autoSubscribeName = "iim_server.autosubscribe";
    
    /**
     * When true, subscribe auto-accepts same-domain local contacts, and probe skips the check of
     * the prober's own roster entry.
     */
    private boolean bAutoSubscribe = false;
    
    /**
     * Looked up once at class load. All four stay null when NMS has no monitor interface, and
     * every handler then runs without a transaction.
     */
    static MonitorService updateService = null,
                          subscribeService = null,
                          authorizeService = null,
                          probeService = null;
    static {
        MonitorInterface monitor = NMS.getMonitorInterface();        
        if(monitor != null) {
            updateService = monitor.getService(MonitorElementName.PRESENCE_UPDATE_SERVICE);
            probeService = monitor.getService(MonitorElementName.PRESENCE_PROBE_SERVICE);
            subscribeService = monitor.getService(MonitorElementName.PRESENCE_SUBSCRIPTION_SERVICE);
            authorizeService = monitor.getService(MonitorElementName.PRESENCE_AUTHORIZATION_SERVICE);
        }
    }
    
    // cached classes for packet creation
    static Class presenceClass, rosterItemClass;

    /**
     * Reads the autosubscribe setting once. A missing setting defaults to the string "false", and
     * an unparsable value falls back to false.
     */
    public PresenceHandler(RosterHandler rosterHandler, NewsHandler newsHandler) {
        this.rosterHandler = rosterHandler;
        this.newsHandler = newsHandler;
	ServerConfig sc = ServerConfig.getServerConfig();
        bAutoSubscribe = StringUtility.getBoolean(
                    	sc.getSetting(autoSubscribeName, "false"), false);
    }

    /**
     * Empty: presence stanzas are handled by the type-specific methods below rather than by this
     * generic entry point.
     */
    public void process(StreamEndPoint session, Packet packet) {
    }

    /**
     * Dispatches a presence update. An addressed presence goes to one session, a local user's
     * presence goes to its roster, and a remote user's presence is stored and relayed to peers.
     * The transaction opened here is stopped at the end unless the unicast path returns early
     * after handing it to ep.send.
     */
    protected void update(StreamEndPoint session, Packet packet, 
    			 ClientPacketDispatcher dispatcher) {
        // Invalid packets are dropped silently, before any transaction is started.
        if(!session.validate(packet)) {
            return;
        }
        
        MonitorTransaction transaction = null;
        // Passed to transaction.stop: 0 means success and 2 means failure, the same codes the
        // other handlers use.
        int transactionStatus = 0;
        
        if(updateService != null) {
            transaction = updateService.createTransaction();
            transaction.start();
        }
        
        // Fills in the sender so that duplicated and broadcast copies carry the originating
        // session's JID.
        if (packet.getFrom() == null)
            packet.setFrom(session.getJID());
        // unicast presence
        if ((packet.getTo() != null) && packet.getTo().hasNode()) {
            // got a usermap of 'to' id. find its session by resource.
            try {
                // Unicast path: finds the addressed user by bare JID, then the session by
                // resource. Sending unavailable removes that session from the sender's strangers,
                // and any other type adds it.
                BaseUser bu = getUser(bareJID(packet.getTo()));
                if (bu != null) {
                        StreamEndPoint ep = 
					bu.getSession(packet.getTo().getResource());
                        if (ep != null) {
                            if (Presence.UNAVAILABLE.equals(packet.getType()))
                                session.removeStranger(ep);
                            else
                                session.addStranger(ep);
				
			  // override 'from'
			  Packet p = ep.duplicate(packet, session);
		          // If duplicate yields null, or no user or session matches, nothing is sent and
		          // control falls through to stop the transaction with success.
		          if (p != null) {
			    ep.send(p, transaction);
                 	    return;
		          }
                        }
                }
            }
           catch(RealmException re) {
		// A lookup failure is only logged and recorded as status 2; the sender gets no error
		// stanza.
		Log.printStackTrace(re);
               transactionStatus = 2;
            }
        } else // no id in packet.to. broadcast presence to roster.            
            // broadcast update to roster
            if (session.getUser() instanceof LocalUser) {
		// Client sessions and gatewayed endpoints go through updateLocal, and sessions hosted on a
		// peer go through updatePeerPresence. Any other local session's broadcast presence is not
		// processed here.
		if (session instanceof ClientSession || 
			session instanceof GatewayedEndPoint)
			updateLocal(session, packet, 
				(LocalUser)session.getUser(), dispatcher);
		else
	            if(session.hostedOnPeer()) {
        	        updatePeerPresence((PeerEndPoint)session, packet, 
					(LocalUser)session.getUser());
		    }
            } else {
                // presence from remote user.
                // update presence and forward to peers (in any)
                try {
                    // Stores the remote user's presence on the session before relaying it.
                    session.updatePresence(packet);
            	    // Assumes the packet's parent is a StreamContext; any other parent throws and
            	    // is logged as a failure below.
            	    StreamContext ctx = (StreamContext)packet.getParent();
            	    StreamNamespace name = 
                            ctx.getNamespaceByURI("sun:xmpp:server:cluster") ;
            	    // Only packets whose stream has no cluster namespace declared are broadcast to
            	    // peers, which keeps presence already relayed within the cluster from being
            	    // broadcast again.
            	    if (name==null) // we need to broadcast 
            	        PeerServer.broadcast(packet, session.getUser());
                } catch(Exception e) {
                    Log.printStackTrace(e);
                    transactionStatus = 2;
                }
            }
            
            if(transaction != null)
                transaction.stop(transactionStatus);
    }

    /**
     * True only when the session has no stored presence or a stored unavailable one, and the new
     * packet is not unavailable. Example: stored null with a new available packet gives true;
     * stored available with a new available (e.g. away) gives false. This must run before
     * session.updatePresence replaces the stored value.
     */
    private boolean isFirstAvailablePresence(StreamEndPoint session, Packet pak) {
        if (((session.getPresence() != null) && 
		!Presence.UNAVAILABLE.equals(session.getPresence().getType())) ||
                (Presence.UNAVAILABLE.equals(pak.getType()))) {
            if (Log.dbgon())
                Log.debug("[Presence] Not the first available presence for " + session.getJID());
            return false;
        }
        if (Log.dbgon())
            Log.debug("[Presence] first available presence for " + session.getJID());
        return true;
    }
    
    /**
     * True when the new packet is unavailable and the stored presence is either absent or not
     * unavailable. A repeated unavailable gives false. This result and isFirstAvailablePresence
     * can never both be true, since one requires an unavailable packet and the other forbids it.
     */
    private boolean isFirstUnavailablePresence(StreamEndPoint session, Packet pak) {
	// if previously it is null and it is unavailable..
        if((null == session.getPresence()) && (Presence.UNAVAILABLE.equals(pak.getType()))) {
            if (Log.dbgon())
                Log.debug("[Presence] first unavailable presence for " +
                    session.getJID() + " , prevously unpublished !" );
            return true;

        // First unavailable part.
        } else if ((session.getPresence() != null) && 
                !Presence.UNAVAILABLE.equals(session.getPresence().getType()) &&
                Presence.UNAVAILABLE.equals(pak.getType())) {
            if (Log.dbgon())
                Log.debug("[Presence] first unavailable presence for " +
                    session.getJID() );
            return true;
        }
        //if our previsous presence is already unavailable and now it is.. 
        return false;
    }
    
    /**
     * Handles a broadcast presence from a local client or gatewayed session. The first available
     * presence activates roster listeners, news subscriptions and offline delivery. The first
     * unavailable presence tears them down. Any other change is only relayed to peers. Errors are
     * reported back to the sender as internal-server-error.
     */
    protected void updateLocal(StreamEndPoint session, 
	Packet packet, LocalUser user, ClientPacketDispatcher dispatcher) {
        String errorText=null;
        PacketError.Type errorType=null;     

        if (Log.dbgon())
            Log.debug("[Presence] received update: " + packet);
        // make sure 'from' is authorized.
        if (!IMPolicyManager.canPublishPresence(user)) {
            // A user not allowed to publish gets not-allowed, and the presence is not stored or
            // relayed.
            session.sendError(packet, 
			PacketError.CANCEL, "not-allowed", 
			"not authorized to publish presence");
            return;
        }

        boolean firstAvailablePres = false;
        boolean firstUnavailablePres = false;

        // Both flags are computed from the previously stored presence, so they must be evaluated
        // before updatePresence below.
        try {
             // making sure it was the first available presence
            firstAvailablePres = isFirstAvailablePresence(session,packet);
            firstUnavailablePres = isFirstUnavailablePresence(session,packet);
            // for first available roster get and then route presence
            // to online subscribers.
	    session.updatePresence(packet);
            // Relays the first available presence to peers before activating roster entries.
            if (  firstAvailablePres ) {
		// forward updates to peers ( if any).
                PeerServer.broadcast(packet);

		if (Log.dbgon())
			Log.debug("[Presence] mustSendRoster="+session.rosterRequested());
                StreamElement roster=null;
                StreamElement newsRoster=null;
                // Reads the roster and news roster up front; the loop below walks each roster item
                // element.
                roster = user.getRosterCopy(session);
                newsRoster = rosterHandler.getNewsRoster(session.getUser(), session);
		if (roster != null) {
		    List items = roster.listElements();
		    Iterator i = items.iterator();
		    while(i.hasNext()) {
			StreamElement e = (StreamElement)i.next();
			String uid = e.getAttributeValue("jid");
                        String subs = e.getAttributeValue(
						"subscription");
			// Items without a subscription attribute are not activated.
			if (subs != null) {
			    // Each item has its own try, so a malformed JID or a failed lookup on one entry is
			    // logged and the remaining entries are still processed.
			    try {
				JID jid = new JID(uid);
				// Entries that resolve to an XMPP component are skipped entirely.
				if (XMPPComponent.get(jid) != null)
				    continue;

		                BaseUser u = getUser(jid);
				if (u != null) {
					// activate for this session
				  if (u.getSession() instanceof 
						GatewayedEndPoint)
					if (!(u instanceof LocalUser))
						continue;
						
				  if (Log.dbgon())
					Log.debug("[Presence] activating "+
						"roster entry: " + u.getUID() + " subs=" + subs);

				  // With subscription "to" or "both", and only when this session asked for its
				  // roster, the session starts listening to the contact. With "from" or "both",
				  // the contact becomes a subscriber of this user. Example: "to" gives only the
				  // listener, "from" gives only the subscriber, "both" gives both.
				  if ((RosterItem.BOTH.equals(subs) || 
						RosterItem.TO.equals(subs)) &&
						session.rosterRequested())
					u.addListener(session);

				  if (RosterItem.FROM.equals(subs) ||
					RosterItem.BOTH.equals(subs))
					session.getUser().addSubscriber(u);

				  // For a remote contact, the outbound link of the contact's server is registered
				  // as a listener of this user, so that this user's updates travel to that server.
				  if (u instanceof RemoteUser)
					session.getUser().addListener(
						u.getServer().getOutbound());
                } else {
                  if (Log.dbgon())
                    Log.debug("[Presence] cannot locate jid: " + uid);
                }
			    } catch(Exception re) {
				Log.printStackTrace(re);
			    }
			} 
                    }
                }
                // Added only after the roster entries are processed, so that this session listens
                // to its own user's other sessions.
                user.addListener(session);
		// Activates news channels only when a news roster was found.
		if(newsRoster != null) {
		    /* add news listener if subscribed to */
		    addRemoveListenerNewsChannel(newsRoster,session,true);
		}
                /*
                 * Send any pending message.
                 */
                user.sendOfflinePackets(session);
            } else if ( firstUnavailablePres ) {
		/* First unavailable part.*/
		PeerServer.broadcast(packet);
                if (Log.dbgon())
                    Log.debug("[Presence] first unavailable presence received");

                // Roster and news roster are fetched here, before setUser(null) below can clear
                // the session's user; the news roster is still needed at the end of this branch.
                user.getRosterCopy(session);
                StreamElement newsRoster =
                    rosterHandler.getNewsRoster(session.getUser(), session);

		// Teardown order: drop subscribed users and strangers, then stop listening to the user,
		// then detach a gatewayed endpoint, leave group chats and news channels.
		session.clearSubscribedUsers();
                session.removeStrangers(packet);
                user.removeListener(session);
		
		// if we have destroyed an GE, remove the GE from the user.
		if ((session instanceof GatewayedEndPoint) && 
			(!(((GatewayedEndPoint)session).getComponentSession().
							isExplictGEEnabled()))) {
			// make user reference from session to null inside
			synchronized (user) {
				if (user != null) {
					// remove and dereference.
			                if (Log.dbgon())
                    				Log.debug("Remove the resource as it is " +
							"no longer active");
					// A gatewayed endpoint without explicit GE enabled is unlinked from the user
					// in both directions, under the user's lock.
					user.removeSession(session);
					session.setUser(null);
				} 
			}
		}

                // clearGroupChats empties the session's set and returns it. A failure leaving one
                // chat is logged and does not stop the others.
                Iterator i = session.clearGroupChats().iterator();
                while(i.hasNext()) {
                    GroupChat gc = (GroupChat)i.next();
                    try {
                        gc.removeMember(session);
                    } catch(Exception e) {
                        Log.printStackTrace(e);
                    }
                }
		// Uses the news roster captured before the session's user may have been cleared.
		addRemoveListenerNewsChannel(newsRoster,session,false);
            } else // anything else, simply forward it !
                PeerServer.broadcast(packet,session.getUser());

        } catch(Exception se) {
	    // Any exception in the steps above becomes a cancel-type internal-server-error carrying
	    // the exception text.
	    Log.printStackTrace(se);
            errorType = PacketError.CANCEL;
            errorText = se.toString();
        }

        if (errorType != null) 
            session.sendError(packet, errorType, 
	  	"internal-server-error", errorText);
    }

    /**
     * Handles a broadcast presence from a local user's session that is hosted on a peer server.
     * The first available presence registers the peer session with the user and its contacts and
     * delivers pending packets. The first unavailable presence refreshes the user and closes the
     * peer session.
     */
    protected void updatePeerPresence(PeerEndPoint session, 
					Packet packet, LocalUser user) {
        String errorText=null;
        PacketError.Type errorType=null;
        
        if (Log.dbgon())
            Log.debug("[Presence] received update from peer: " + packet);        
        try {
            boolean firstAvailablePres = false;
            boolean firstUnavailablePres = false;

            firstAvailablePres = isFirstAvailablePresence(session,packet);
            firstUnavailablePres = isFirstUnavailablePresence(session,packet);
            session.updatePresence(packet);

            if ( firstAvailablePres ) {
                if(Log.dbgon())
                    Log.debug("[Presence] peer: first available presence received");
            	// The peer session is added to the user's sessions and as a listener before the
            	// roster walk.
            	user.addSession(session);
		
		user.addListener(session);
		// The user's realm data is refreshed only when the cluster has at least one peer.
		if (PeerServer.clusterSize() > 0) {
			RealmManager.refreshUser(user, user.getUID());
		}
		StreamElement roster = user.getRosterCopy(session);
		rosterHandler.getNewsRoster(session.getUser(), session);
		if (roster != null) {
		    List items = roster.listElements();
		    Iterator i = items.iterator();
		    while(i.hasNext()) {
			StreamElement e = (StreamElement)i.next();
			String uid = e.getAttributeValue("jid");
                        String subs = e.getAttributeValue(
						"subscription");
			if (subs != null) {
			    try {
				JID jid = new JID(uid);
				if (XMPPComponent.get(jid) != null)
				    continue;

		                BaseUser u = getUser(jid);

				// Unlike updateLocal, only local contacts with "to" or "both" get the peer session
				// as a listener. There is no rosterRequested check, and "from" subscriptions add
				// no subscriber.
				if (u instanceof LocalUser && 
                   			(RosterItem.BOTH.equals(subs) || 
                            				RosterItem.TO.equals(subs)))
                  			u.addListener(session);
				// As in updateLocal, a remote contact's server outbound link listens to this user.
				if (u instanceof RemoteUser)
					session.getUser().addListener(
						u.getServer().getOutbound());
			    } catch(Exception re) {
				// A failure on one roster entry is logged, and the loop continues.
				Log.printStackTrace(re);
			    }
			} 
		    }
                }
                /* Add any latent listeners that have registered before.. */
                user.reloadLatentListeners(session);
                /*
                 * Send any pending message.
                 */
                user.sendOfflinePackets(session);
            } else if ( firstUnavailablePres ) {
		// Other presence changes from the peer are only stored by updatePresence and cause no
		// further action.
		if (PeerServer.clusterSize() > 0) {
			RealmManager.refreshUser(user, user.getUID());
		}
                if (Log.dbgon())
                    Log.debug("[Presence] peer: first unavailable presence received");
                // Closing the peer session follows the refresh, so the refresh runs while the
                // session is still open.
                session.close();
            } 
        
        } catch(Exception se) {
	    Log.printStackTrace(se);
            errorType = PacketError.CANCEL;
            errorText = se.toString();
        }

        if (errorType != null) 
            session.sendError(packet, errorType, 
	  	"internal-server-error", errorText);
    }
    
    /**
     * Sends a subscribe from the given JID for each roster entry that is in the given domain,
     * compared case-insensitively, and has subscription "to" or "both". Entries without a jid are
     * skipped. Exceptions, including malformed JIDs, propagate to the caller.
     */
    public void sendInitialSubscriptions(StreamEndPoint session, 
                            LocalUser user, String domain, JID from)
                            throws Exception {
        StreamDataFactory sdf = session.getDataFactory();
        StreamElement roster=null;
        
        roster = user.getRosterCopy(session);
	    if (roster != null) {
			List items = roster.listElements();
			Iterator i = items.iterator();
			while(i.hasNext()) {
				StreamElement e = (StreamElement)i.next();
			        String sJID = e.getAttributeValue("jid");
			        JID jid = null;
                    if (sJID != null) 
                        jid = new JID(sJID);
                    String subs = e.getAttributeValue("subscription");
                 
                    if (    jid != null &&
                            domain.equalsIgnoreCase(jid.getDomain()) &&
                            (subs != null) &&
                            (RosterItem.BOTH.equals(subs) ||
                             RosterItem.TO.equals(subs)) ) {
				    // Lazily caches the Presence class. Class.forName returns the same Class for
				    // the same loader, so concurrent first calls store the same value.
				    Presence p = (Presence)sdf.createPacketNode(NAME, presenceClass = 
			        (presenceClass == null) ? (presenceClass = classForName("org.jabberstudio.jso.Presence")) : presenceClass);
			        p.setType(Presence.SUBSCRIBE);
                    p.setTo(jid);
                    p.setFrom(from);
				               
			        session.send(p);
                }
                    
            }
        }
    }

    // return an unavailable packet
    static Presence getUnavailable(JID from) {
        // Uses the global data factory from NMS.jso, so callers need no session to build the
        // packet.
        Presence p=(Presence)NMS.jso.getDataFactory().createPacketNode(NAME, presenceClass = 
			         (presenceClass == null) ? (presenceClass = classForName("org.jabberstudio.jso.Presence")) : presenceClass);
        p.setFrom(from);
        p.setType(Presence.UNAVAILABLE);
        return p;
    }
    
    // send the presence of each available session of u to session
    static void sendPresence(StreamEndPoint session, BaseUser u) throws StreamException {
        // With no available sessions, one unavailable packet from the user's JID is sent.
        // Otherwise each available session's stored presence is cloned, or an unavailable packet
        // is made when none is stored, and addressed to the target session. Example: two available
        // sessions with one denied by privacy results in one presence sent.
        Iterator sessions = u.availableSessionsIterator();
        StreamDataFactory sdf = session.getDataFactory();
        
        if (!sessions.hasNext()) {		// Construct an unavailable packet.
		Presence newp = (Presence)sdf.createPacketNode(NAME, presenceClass = 
							     (presenceClass == null) ? (presenceClass = classForName("org.jabberstudio.jso.Presence")) : presenceClass);
		newp.setType(Presence.UNAVAILABLE);
		newp.setTo(session.getJID());
		newp.setFrom(u.getJID());
		if (Log.dbgon())
			Log.debug("[Presence] relaying presence from "+u.getJID()+" to "+ session.getJID());
                session.send(newp);
                return;
        }

        while (sessions.hasNext()) {
            StreamEndPoint ep = (StreamEndPoint)sessions.next();
            Presence p = ep.getPresence();
            Presence newp;
            if(p != null) {
                newp = (Presence)((StreamObject)p).clone();
            } else {
                newp = (Presence)sdf.createPacketNode(NAME, presenceClass = 
							     (presenceClass == null) ? (presenceClass = classForName("org.jabberstudio.jso.Presence")) : presenceClass);
                newp.setType(Presence.UNAVAILABLE);
            }
            newp.setTo(session.getJID());
            newp.setFrom(ep.getJID());
            // Outbound privacy rules apply only to local users and use the active privacy list of
            // the session whose presence is being relayed.
            if(u instanceof LocalUser) {
                LocalUser lu = (LocalUser)u;
                    // enforce outbound stanza privacy rules
                StreamElement roster=null;
                try {
                    roster = lu.getRoster(session, false);
                    boolean b = PrivacyHandler.evaluate(newp, (LocalUser)u, ep.getActivePrivacyList(), false);
                    // The roster is released before the result is acted on, so the continue below
                    // cannot leave it held.
                    lu.releaseRoster();
                    roster = null;
                    if(!b) {
                        if(Log.dbgon())
                            Log.debug("[PresenceHandler#updatePresence:"+u.getJID()+" ] privacy enforced");
                        continue;
                    }
                } catch(Exception e) {
                    // If evaluation throws, the roster is released when it was obtained, and the
                    // presence is still sent below.
                    if (roster != null)
                        lu.releaseRoster();
                }
            }
            if (Log.dbgon())
                Log.debug("[Presence] relaying from "+u.getJID()+" to "+ session.getJID());
            session.send(newp);
        }
    }
    
    /**
     * For a local subscriber that is not acting via a peer, adds the contact to the subscriber's
     * roster with subscription "none" if absent. It then synthesises a subscribed presence from
     * the contact and runs the normal subscribed handling, which updates the roster subscription
     * and the listeners.
     */
    protected void
    autoSubscribed(StreamEndPoint session, JID subscriberJID, JID contactJID,
             BaseUser subscriber, BaseUser contact, boolean fromPeer)
            throws Exception {
        
        if (       (subscriber instanceof LocalUser)
                && !fromPeer ) {
            LocalUser lu = (LocalUser)subscriber;
            
			StreamElement elt = null;
            try {
                // Holds the roster while checking and adding the item. saveRoster ends the hold
                // after an addition, and releaseRoster ends it otherwise.
                elt = lu.getRoster(session, true);
	            RosterItem item;
    	        // Verify that the entry is not there yet
            	if (lu.getRosterItem(contact.getJID()) == null) {
	            item = (RosterItem)session.getDataFactory().createElementNode(                
                                		RosterHandler.ITEM_NAME, 
                        				rosterItemClass = 
                           			(rosterItemClass == null) ?
                           				(rosterItemClass = 
		classForName("org.jabberstudio.jso.x.core.RosterItem")) 
							: rosterItemClass);
	    		item.setAttributeValue("jid", contact.getJID().toString());
            		item.setDisplayName(contact.getDisplayName());
            		item.setSubscription(RosterItem.NONE);
            		((LocalUser)subscriber).addRosterItem(contact.getJID(), item);
				    lu.saveRoster();
			    } else
                	lu.releaseRoster();
	        } catch (Exception e) {
                // The roster is released on failure only if getRoster had returned, and the
                // failure is not rethrown.
                if (elt != null)
                   lu.releaseRoster();
            }
        }
        
        // Fake a 'subscribed' request between the contact and the
        // subscriber, so that the roster and the listeners of the
        // subscriber's sessions are updated.
        Presence fake = (Presence)session.getDataFactory().createPacketNode(NAME,presenceClass = 
                        (presenceClass == null) ? (presenceClass = classForName("org.jabberstudio.jso.Presence")) : presenceClass);
        
        // Addressed to the subscriber and sent from the contact's bare JID, as if the contact had
        // approved the request.
        fake.setTo(subscriberJID);
        fake.setFrom(getID(contactJID));
        fake.setType(Presence.SUBSCRIBED);

        // The contact and subscriber are passed in that order, so the subscriber's sessions become
        // listeners of the contact.
        subscribedInternal(session, contact, subscriber,fake);
    }

    /**
     * Processes a subscribe request. It chooses among item-not-found, auto-subscription,
     * forwarding the request to the contact, or an immediate subscribed reply, and records the
     * outcome on the monitor transaction.
     */
    protected void subscribe(StreamEndPoint session, Packet packet) {
        if (Log.dbgon())
            Log.debug("[Presence] subscribe received: " + packet);
        if(!session.validate(packet)) {
            return;
        }
        // for peers only ..
        if (session.hostedOnPeer()) {
		// From a peer-hosted session, a request to a full JID is delivered directly without a
		// transaction or roster handling.
		if (packet.getTo().hasResource()) {
                	deliver(session, packet);
			return;
		}
        }
        
        MonitorTransaction transaction = null;
        if(subscribeService != null) {
            transaction = subscribeService.createTransaction();
            transaction.start();
        }
        String errorText = null, errorCondition = "internal-server-error";
        PacketError.Type errorType = null;
        
        try {
            session.getDataFactory();
            
            BaseUser u = getUser(packet.getTo());
            
            // May be null; the canWatch check below is then skipped.
            LocalUser sender = RealmManager.getUser(session.getJID());
            
            // An unknown target yields a modify-type item-not-found.
            if (u == null) {
                errorType = PacketError.MODIFY;
                errorCondition = "item-not-found";
                errorText = packet.getTo() + " not found";
                
            } else if (    (u instanceof LocalUser)
			    && (bAutoSubscribe ||
				!IMPolicyManager.canManageRoster(u))
			     && (session.getJID().getDomain().equalsIgnoreCase(
                                                u.getDomainName())) 
                    ) {
                // Auto-accepted only for a local contact in the sender's domain, when
                // autosubscribe is on or the contact cannot manage its own roster. Example:
                // autosubscribe off, same domain, and a contact without roster rights gives
                // auto-subscription.
                autoSubscribed(session, session.getJID(), packet.getTo(),
                    session.getUser(), (LocalUser)u, 
                    PeerServer.isPacketFromPeer(packet));
                
            } else if (rosterHandler.ask(session, u, packet)) {
                // When ask returns true, a non-peer sender with a known user record must also be
                // allowed to watch presence; otherwise the reply is an auth-type not-authorized.
                if(!session.hostedOnPeer() && (sender != null) && !IMPolicyManager.canWatch(sender)) {
                    errorType = PacketError.AUTH;
                    errorCondition = "not-authorized";
                    errorText = "You are not authorized to access Presence information of other users";
                } else if (u instanceof LocalUser) {
                        /* Ask the receiving end to accept/reject */
                        packet.setFrom(getID(session.getJID()));
			if (Log.dbgon())
				Log.debug("[Presence] relaying subscription from " 
					+ getID(session.getJID()) + " to " +
					u.getUID());
			// A local contact receives the request on its sessions with the sender's bare JID as
			// from. For a remote contact nothing more is sent here.
			u.broadcast(packet, session.getUser());
                }
            } else {
                // When ask returns false, the packet is turned into an immediate subscribed reply
                // from the contact. Any stored request is cleared and the session starts listening
                // to the contact.
                packet.setTo(session.getJID());
                packet.setFrom(u.getJID());
                packet.setType(Presence.SUBSCRIBED);
                session.send(packet);
                clearStoredSubscription(u, session.getBareJID());
		// When addListener returns false, the contact's current presence is pushed explicitly.
		if (!u.addListener(session))
                    sendPresence(session, u);
            }
        } catch(RealmException re) {
            // A realm lookup failure becomes a cancel-type item-not-found carrying the exception
            // message.
            errorText = re.getMessage();
            errorType = PacketError.CANCEL;
            errorCondition = "item-not-found";
            Log.printStackTrace(re);
        } catch(StreamException se) {
            // A stream failure is only logged; no error is sent and the transaction is stopped as
            // successful.
            Log.printStackTrace(se);
        } catch(Exception e) {
            errorText = e.getMessage();
            errorType = PacketError.CANCEL;
            Log.printStackTrace(e);
        }
        
        if (errorType != null) {
            session.sendError(packet, errorType, errorCondition, errorText);
            if(transaction != null) {
                transaction.stop(2);
            }
        } else {
            if (transaction != null) {
                transaction.stop(0);
            }
        }
        

    }

    /**
     * Handles a local user's approval of a subscription. The addressed subscriber must be a local
     * user, and the from address is rewritten to the approving user's JID before the shared
     * subscribedInternal logic runs.
     */
    protected void subscribed(StreamEndPoint session, Packet packet) {
       if (Log.dbgon())
            Log.debug("[Presence] subscribed received: " + packet);
        
        if(!session.validate(packet)) {
            return;
        }
        
        MonitorTransaction transaction = null;
        
        if(authorizeService != null) {
            transaction = authorizeService.createTransaction();
            transaction.start();
        }
        
        try {
            LocalUser u = RealmManager.getUser(packet.getTo());
            
            if (u != null) {
            	packet.setFrom(session.getUser().getJID());
            	subscribedInternal(session,session.getUser(),u,packet);
            	if(transaction != null)
                	transaction.stop(0);
            } else
                session.sendError(packet, 
                             PacketError.MODIFY, "item-not-found",
                             packet.getTo() + " not found.", transaction);
        } catch(Exception e) {
            Log.printStackTrace(e);
            session.sendError(packet, 
                        PacketError.MODIFY, "internal-server-error", 
                        e.toString(), transaction);
            
        }

    }

    /**
     * Same as subscribed, but the subscriber is resolved through the remote session, so it can be
     * a non-local principal.
     */
    protected void subscribedRemote(StreamEndPoint session, Packet packet,
	RemoteSession rs) {
       if (Log.dbgon())
            Log.debug("[Presence] subscribed received: " + packet);
        
        if(!session.validate(packet)) {
            return;
        }
        
        MonitorTransaction transaction = null;
        
        if(authorizeService != null) {
            transaction = authorizeService.createTransaction();
            transaction.start();
        }
        
        try {
            BaseUser subscriber = rs.getPrincipal(packet.getTo());
            
            if (subscriber != null) {
            	subscribedInternal(session,session.getUser(), subscriber, packet);
            	if(transaction != null)
                	transaction.stop(0);
            } else
                session.sendError(packet, 
                             PacketError.MODIFY, "item-not-found",
                             packet.getTo() + " not found.", transaction);
        } catch(Exception e) {
            Log.printStackTrace(e);
            session.sendError(packet, 
                        PacketError.MODIFY, "internal-server-error", 
                        e.toString(), transaction);
            
        }

    }
    /**
     * Only local users keep stored pending subscriptions; the requester's address is reduced to a
     * bare JID before deletion.
     */
    private void clearStoredSubscription(BaseUser u, JID from) {
    	if (u instanceof LocalUser) 
		((LocalUser)u).deleteStoredSubscription(bareJID(from));
    }
        
    /**
     * Completes an approved subscription. It clears the contact's stored request from the
     * subscriber, delivers the subscribed packet, and updates the roster subscription using bare
     * JIDs. Finally, every session of the subscriber becomes a listener of the contact.
     */
    private void subscribedInternal(StreamEndPoint session, BaseUser contact, BaseUser subscriber, Packet packet) 
        throws Exception {

            clearStoredSubscription(contact, subscriber.getJID());

            // Peer-hosted sessions and remote subscribers get a single send; local subscribers get
            // the packet on each of their sessions.
            if (	session.hostedOnPeer() ||
			(subscriber instanceof RemoteUser))
                    subscriber.send(packet);
            else
                subscriber.broadcast(packet);

	    rosterHandler.updateSubscription(getID(packet.getTo()), 
						getID(packet.getFrom()), 
								session, true);

       	    Iterator i = subscriber.sessionsIterator();
            while(i.hasNext()) {
		StreamEndPoint ep = (StreamEndPoint)i.next();
		// add listeners to all active session of this contact
            	contact.addListener(ep);
	    }
    }

    /**
     * Handles a subscriber cancelling its subscription. It updates the roster state, notifies a
     * local target, echoes an unsubscribed to the sender's own sessions when not via a peer,
     * clears the pending request and stops the sender's sessions from listening.
     */
    protected void unsubscribe(StreamEndPoint session, Packet packet) {
        if(!session.validate(packet)) {
            return;
        }
        
        if (Log.dbgon())
            Log.debug("[Presence] unsubscribe received: " + packet);
        
        MonitorTransaction transaction = null;
       
        if(subscribeService != null) {
            transaction = subscribeService.createTransaction();
            transaction.start();
        }
        
        try {
            // The factory is used to build the unsubscribed echo below.
            StreamDataFactory sdf = session.getDataFactory();
           /* remove the user as a contact from the roster */
            rosterHandler.updateSubscription(getID(packet.getFrom()), 
						getID(packet.getTo()), 
							session, false);
	   /* inform the recipient if it is a local user */
	    LocalUser u = RealmManager.getUser(packet.getTo());
	    // Only a local target is notified and unhooked; for other targets only the roster state
	    // changes.
	    if (u != null) {
		    u.broadcast(packet, session.getUser());

                   // The echo appears to come from the target's bare JID, so the sender's other
                   // sessions see the subscription as ended.
                   if (!session.hostedOnPeer()) {
              		Presence p = (Presence)sdf.createPacketNode(NAME, presenceClass = 
			    	   (presenceClass == null) ? (presenceClass = classForName("org.jabberstudio.jso.Presence")) : presenceClass);
              		p.setTo(session.getJID());
              		p.setFrom(getID(packet.getTo()));
              		p.setType(Presence.UNSUBSCRIBED);
              		session.getUser().broadcast(p);
            	   }

	    	clearStoredSubscription(u, session.getBareJID());

		// Each available session of the sender stops listening to the target.
		Iterator iter = session.getUser().availableSessionsIterator();
		while (iter.hasNext())
			u.removeListener((StreamEndPoint)iter.next());
	    }
	    if (transaction != null)
		    transaction.stop(0);
            
        } catch(Exception e) {
             // Failures here are not logged; they only mark the transaction as failed.
             if (transaction != null)
               transaction.stop(2);
        }

    }

    /**
     * Handles a contact revoking a subscriber's access. The subscriber must be a local user, and
     * the work is done in unsubscribedInternal.
     */
    protected void unsubscribed(StreamEndPoint session, Packet packet) {
        
        if(!session.validate(packet)) {
            return;
        }
        
        MonitorTransaction transaction = null;
        int transactionStatus = 0;
        
        if(authorizeService != null) {
            transaction = authorizeService.createTransaction();
            transaction.start();
        }
        
        if (Log.dbgon())
            Log.debug("[Presence] unsubscribed received: " + packet);
        try {
            BaseUser u = RealmManager.getUser(packet.getTo());
            if (u != null)
            	unsubscribedInternal(session, packet, u);
            else
                session.sendError(packet, 
                             PacketError.MODIFY, "item-not-found",
                             packet.getTo() + " not found.", transaction);
        } catch(Exception e) {
            Log.printStackTrace(e);
            transactionStatus = 2;
        }
        
        
        if(transaction != null) {
            transaction.stop(transactionStatus);
        }

    }

    /**
     * Mirrors subscribedInternal for revocation. It delivers the packet, records the subscription
     * as removed and removes each of the subscriber's sessions as a listener of the revoking user.
     */
    protected void
    unsubscribedInternal(StreamEndPoint session, Packet packet, BaseUser subscriber)
            throws StreamException, SAXException, IOException, 
                    ParserConfigurationException, Exception {

        session.getDataFactory();

        // Peer-hosted sessions and remote subscribers get a single send, and local subscribers get
        // the packet on each of their sessions.
        if (session.hostedOnPeer() || (subscriber instanceof RemoteUser))
			subscriber.send(packet);
        else
			subscriber.broadcast(packet);

	    rosterHandler.updateSubscription(getID(packet.getTo()), 
						getID(packet.getFrom()), 
							session, false);
	    
       	    // Each session of the subscriber is used as an EndPointListener so it can be detached
       	    // from the revoking user.
       	    Iterator i = subscriber.sessionsIterator();
            while(i.hasNext()) 
		       	session.getUser().removeListener((EndPointListener)i.next());
    }
    
    /**
     * Same as unsubscribed, but the subscriber is resolved through the remote session.
     */
    protected void unsubscribedRemote(StreamEndPoint session, Packet packet,
	RemoteSession rs) {
        
        if(!session.validate(packet)) {
            return;
        }
        if (Log.dbgon())
            Log.debug("[Presence] unsubscribed received (to remote): " + packet);
        
        MonitorTransaction transaction = null;
        int transactionStatus = 0;
        
        if(authorizeService != null) {
            transaction = authorizeService.createTransaction();
            transaction.start();
        }
        
        try {
            BaseUser subscriber = rs.getPrincipal(packet.getTo());
            if (subscriber != null)
            	unsubscribedInternal(session, packet, subscriber);
            else
                session.sendError(packet, 
                             PacketError.MODIFY, "item-not-found",
                             packet.getTo() + " not found.", transaction);
        } catch(Exception e) {
            Log.printStackTrace(e);
            transactionStatus = 2;
        }
        
        if(transaction != null) {
            transaction.stop(transactionStatus);
        }
    }


    /**
     * Answers a presence probe for a local user's session. The reply is the stored presence when
     * disclosure is allowed, a stripped unavailable otherwise, and a forwarded probe when the
     * target session is on a peer.
     */
    protected void probe(StreamEndPoint session, Packet packet) {
        StreamElement roster=null;
        if(!session.validate(packet)) {
            return;
        }
        
        if (Log.dbgon())
            Log.debug("[Presence] probe received: " + packet);
        
        MonitorTransaction transaction = null;
        
        if(probeService != null) {
            transaction = probeService.createTransaction();
            transaction.start();
        }
        
        StreamDataFactory sdf = session.getDataFactory();
        boolean okToDisclose = true;
        Presence p;
        LocalUser u=null;
        try {
            u = RealmManager.getUser(packet.getTo());
            if (u != null) {
                p=null;
		// Picks the session matching the probed resource and copies its presence, stamping that
		// session's full JID as from.
		StreamEndPoint ep = u.getSession(packet.getTo().getResource());
		if (ep != null && ep.getPresence() != null) {
			p = (Presence)ep.getPresence().copy();
                	p.setFrom(ep.getJID());
		}  

		// Disclosure checks apply only to non-server sessions whose sender is not a registered
		// component.
		if (p != null && !session.isAServer()) {
			// skip the checks for components
			if(XMPPComponent.get(getID(packet.getFrom())) == null) {
				// The probed user's roster is held only around the privacy evaluation and released
				// immediately after.
				roster = u.getRoster(session, false);
				if (ep != null && !PrivacyHandler.evaluate(p, 
							u, 
							ep.getActivePrivacyList(), false)) {
                    			if(Log.dbgon())
                        			Log.debug("[PresenceHandler#probe:"+u.getJID()+" ] privacy enforced");
                    			okToDisclose = false;
					}
					/* here is to confirm whether I am allowed to receive presence
					 * of this user's i.e. in my roster.
					 */
				roster = null; u.releaseRoster();
				/* the one I am probing in their roster */
			    if (!bAutoSubscribe && (okToDisclose &&
       					 !(session.getUser().equals(u)))) {
				// The prober must list the target with subscription "to" or "both"; a missing
				// entry also denies. Probing oneself, or running with autosubscribe, skips this
				// check.
				LocalUser user = (LocalUser) session.getUser();
				user.getRoster(session, false);
				StreamElement item;
				item = user.getRosterItem(u.getJID());	
				if (item != null) {
					String subs = item.getAttributeValue(
							"subscription");
					if (!RosterItem.BOTH.equals(subs) && 
							!RosterItem.TO.equals(subs))
						okToDisclose = false;
				} else okToDisclose = false;
				user.releaseRoster();
			   }
                		}
            	}

                // With no stored presence, the reply is an unavailable from the target's bare JID.
                if (p == null) {
                    p = (Presence)sdf.createPacketNode(NAME, presenceClass =
			   (presenceClass == null) ? (presenceClass = classForName("org.jabberstudio.jso.Presence")) : presenceClass);        
	            p.setFrom(u.getJID());
        	    p.setType(Presence.UNAVAILABLE);                    
		} else if (!okToDisclose) {
            		// Denied probes get an unavailable with show, status and all child elements
            		// removed, so nothing of the real presence leaks.
            		p.setFrom(u.getJID());
            		p.setType(Presence.UNAVAILABLE);
                    p.setShow(null);
                    p.setStatus(null);
                    p.clearElements();
                    if (Log.dbgon())
                        Log.debug("[Presence:probe:"+u.getJID()+" ] probing unauthorized presence");
		} else if (ep instanceof PeerEndPoint) { /* just pass through */
                    	// An authorised probe of a peer-hosted session is forwarded to the peer as
                    	// is, and the peer produces the reply.
                    	ep.send(packet, transaction);
			return;
        	}
        	// The reply reuses the probe's id so the prober can match it to its request.
        	p.setID(packet.getID());
                p.setTo(session.getJID());
		session.send(p, transaction);
            } else {
                session.sendError(packet, 
                             PacketError.MODIFY, "item-not-found",
                             packet.getTo() + " not found.", transaction);
            
            }
        } catch(Exception e) {
            // Releases the probed user's roster if the failure happened while it was held.
            if(roster != null)
                u.releaseRoster();
            Log.printStackTrace(e);
            session.sendError(packet, 
                        PacketError.MODIFY, "internal-server-error", 
                        e.getMessage(), transaction);
        }
    }
    private JID getID(JID jid) {
        if(jid == null) 
            return null;
        if (jid.hasNode()) // bare JID ( user@domain )
            return(bareJID(jid));
        return jid;
    }
    
    /**
     * Walks the news roster's affiliations and, for each entity whose subscription is
     * "subscribed", encodes its node with the session's domain into a channel id. The session is
     * then added to or removed from that channel's listeners. A null news roster does nothing, and
     * channels that are not loaded are logged and skipped.
     */
    private void addRemoveListenerNewsChannel(StreamElement newsRoster,StreamEndPoint session,boolean add) throws Exception {
         if(newsRoster == null)
              return;
        //   get the list of news nodes and add the current session into the listeners;
        StreamElement affiliationsElem = newsRoster.getFirstElement("affiliations");
        String domain = session.getJID().getDomain();
        Iterator i = affiliationsElem.listElements("entity").iterator();
        
        while(i.hasNext()) {
              StreamElement e = (StreamElement)i.next();
              String nodeName = e.getAttributeValue("node");
              //   check if there is such a news object available
              if(e.getAttributeValue("subscription").equals("subscribed") ) {
                    String nodeId = NewsHandler.encode(nodeName,domain);
                    NewsChannel nc = newsHandler.getNewsChannel(session, nodeId);
                    if(nc != null) {
                        if (Log.dbgon())
                	Log.debug("Activating news subscription:[" + session.getJID() + "] to " + nodeId);
                        if(add)
                            nc.addListener(session);
                        else
                            nc.removeListener(session);
                    } else {
                        if (Log.dbgon())
                            Log.debug("[NewsChannel: " + nodeId + "] does not exist or is not loaded during server initialization");
                        if (Log.dbgon())
                            Log.debug("[NewsChannel: " + nodeId + "] " + session.getJID() + " unable to subscribe");
                    // ignore the listener if there is no news object 
                    }
              }  
        }
    
    }
    
    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError with the
     * original cause, so the lazy class caches can be filled inside expressions.
     */
    static Class classForName(String className) {
      try {
        return(Class.forName(className));
      } catch(ClassNotFoundException cnfe) {
        throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
      }
    }

}
