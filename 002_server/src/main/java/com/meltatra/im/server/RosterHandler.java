/*
 * Handles jabber:iq:roster get and set requests and keeps the subscription state stored in each
 * roster item in step with presence subscriptions. A set edits the owner's roster under the lock
 * taken by getRoster(session, true), and every path ends that lock with saveRoster or
 * releaseRoster. Removing a contact who holds a subscription is deferred: the result packet is
 * parked on the session with addDelayedResult, and unsubscribe/unsubscribed presences go out
 * through the dispatcher. The later subscription callbacks (removeSubscription,
 * updateSubscription) rewrite the item, then find the parked result with
 * DelayedRosterResultComparator and send it along with the roster push. A get returns a roster
 * copy, and the news-roster methods keep pubsub affiliations in user settings.
 */
package com.meltatra.im.server;

import com.sun.im.provider.RealmException;
import com.sun.im.provider.UserSettingsStorageProvider;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.x.core.RosterItem;
import org.jabberstudio.jso.x.core.RosterQuery;
import org.netbeans.lib.collab.xmpp.jso.iface.x.muc.MUCUserQuery;
import org.netbeans.lib.collab.xmpp.jso.iface.x.pubsub.EntityContainer;
import org.netbeans.lib.collab.xmpp.jso.iface.x.pubsub.PubSubEntityElement;
import org.netbeans.lib.collab.xmpp.jso.iface.x.pubsub.PubSubQuery;
import org.xml.sax.SAXException;

public class RosterHandler
    extends AbstractHandler
{
    /**
     * Storage provider fetched from RealmManager once for each handler instance, when the instance
     * is created.
     */
    UserSettingsStorageProvider us = RealmManager.getUserSettingsStorageProvider();

    /**
     * Element name and namespace for every roster query this handler builds, in responses, client
     * pushes and peer pushes alike.
     */
    protected final static NSI QUERY_NSI = new NSI("query", "jabber:iq:roster");
    /**
     * Item element with no namespace, used when ask has to create a roster item from scratch.
     */
    protected final static NSI ITEM_NAME = new NSI("item", null);

    /**
     * Passed to session.getDelayedResult so a pushed item can find the result parked for the
     * client request that caused it.
     */
    DelayedRosterResultComparator _delayedResultComparator = new DelayedRosterResultComparator();

    /**
     * Both services stay null when NMS offers no monitor interface, so each use below checks for
     * null before creating a transaction.
     */
    static MonitorService getService;
    static MonitorService setService;

    /**
     * Look up the roster monitoring services
     */
    static {
 
        // Runs once at class load, so the services are looked up once and shared by all handler
        // instances.
        MonitorInterface monitor = NMS.getMonitorInterface();
                                                                                           
        // Get Monitor Service 
        if (monitor != null) {
             getService = monitor.getService(MonitorElementName.ROSTER_RETRIEVAL_SERVICE);   
             setService = monitor.getService(MonitorElementName.ROSTER_UPDATE_SERVICE);
        }
    }
    
   /**
    * Does nothing; roster requests are handled by the overload
    * taking a ClientPacketDispatcher.
    *
    * @param session StreamEndPoint
    * @param packet Packet
    */
    public void process(final StreamEndPoint session, final Packet packet) {
    }
	
    /**
     * This method processes the roster get/set sended 
     * by client since roster will have pending subscriptions/
     * requests sended by others and if anything sended in roster
     * from client we have to forward that subscriptions or requests
     * to respective user.
     *
     * @param sep current end point
     * @param packet Packet
     * @param dispatcher ClientPacketDispatcher
     */
    public void process(final StreamEndPoint session, final Packet packet,
                        final ClientPacketDispatcher dispatcher) {

        // Roster requests from non-local users are passed on with deliver and acknowledged at
        // once, without touching any roster. Local requests then split into set, get and anything
        // else; the first two lock the owner's roster and must release it on every exit.
        if (!(session.getUser() instanceof LocalUser)) {
            // shouldn't get remote requests here
            Log.info("[Roster] Received roster request from remote user " +
                session.getJID());
            deliver(session, packet);
            session.sendResult(packet);
            return;
        }
        
        String errorText = null;
        PacketError.Type errorType = null;
        StreamElement responseQuery = null;
        final LocalUser user = (LocalUser)session.getUser();
        final StreamDataFactory sdf = session.getDataFactory();
        MonitorTransaction transaction = null;

        // A packet that fails validation gets no response from this method.
        if (!session.validate(packet)) {
            return;
        }

        // Set branch: either a replicated change from a peer cluster node or an edit from the
        // user's own client.
        if (packet.getType() == InfoQuery.SET) {

            RosterQuery query = (RosterQuery)packet.getFirstElement();
            StreamElement roster = null;
            LocalUser rosterOwner = null;

            boolean needListenersReload = false;
            
            // A session hosted on a peer carries a push that another cluster node built with
            // PeerServer.broadcast after applying a client edit. It is applied to the user named
            // in the packet's 'to' address, and no reply is sent to the peer on either outcome.
            if (session.hostedOnPeer()) {
                if (Log.dbgon()) {
                    Log.debug("[Roster] received push from peer, for " +
                                session.getJID());
                }
                try {
                    // a 'push' was received from a peer
                    // update our users roster with the data provided
                    final JID rosterOwnerJID = packet.getTo();
                    // If the addressed user is not known locally the push is dropped without
                    // effect.
                    rosterOwner = RealmManager.getUser(rosterOwnerJID);
                    if (rosterOwner != null) {
                        roster = rosterOwner.getRoster(session, true);
                        final Iterator i = query.listElements().iterator();
                        while (i.hasNext()) {
                            final RosterItem item = (RosterItem)i.next();
                            final StreamElement oldItem = rosterOwner.getRosterItem(item.getJID());
                            assert !item.getSubscription().equals(RosterItem.REMOVE);
                            if (oldItem != null) {
                                needListenersReload |= updateItem(oldItem, item);
                            } else {
                                // An item new to this node starts with subscription none whatever
                                // the push carried, matching the client path below, so
                                // subscription state changes only through the subscription
                                // protocol methods.
                                item.setAttributeValue("subscription", "none");
                                rosterOwner.addRosterItem(item.getJID(), item);
                            }
                        }
                        // The lock is ended with releaseRoster here, not with the saveRoster used
                        // on the client path.
                        rosterOwner.releaseRoster();

                        // broadcast the roster update to the lods
                        rosterOwner.broadcast(packet, null, null, true);
                        // Listeners are reloaded after every peer push, whereas the client path
                        // reloads them only when an item's groups changed.
                        rosterOwner.reloadLatentListeners(session);
                    }
                } catch (Exception e) {
                    // roster is non-null only once getRoster succeeded, so the lock is released
                    // only when it was actually taken and the roster is not left locked after a
                    // failure.
                    if (roster != null) {
                        rosterOwner.releaseRoster();
                    }
                    Log.printStackTrace(e);
                    errorType = PacketError.CANCEL;
                    errorText = e.getMessage();
                }
                return;
            }

            // The transaction is handed to sendResult or sendError below, and the local variable
            // is set to null after each hand-off so that no later path stops it a second time.
            if (setService != null) {
                transaction = setService.createTransaction();
                transaction.start();
            }

            if (Log.dbgon()) {
                Log.debug("[Roster] received push from client " + session.getJID());
            }

            // The policy check comes before the roster is locked, so a forbidden request never
            // takes the lock.
            if (IMPolicyManager.canManageRoster(user) == false) {
                session.sendError(packet, PacketError.AUTH,
                                  "forbidden",
                                  "Not allowed to manage roster",
                                  transaction);
                return;
            }

            // on 'removes', we wait until the contacts allow their presence
            // subscription to be removed, before notifying the client
            // of a successful removal.
            final LinkedList removals = new LinkedList();

            // Before we send off, respond
            responseQuery = sdf.createElementNode(QUERY_NSI, null);
            // The result is built before any edit because it may be parked on the session and sent
            // much later by removeSubscription or updateSubscription. It carries the request's ID
            // so the client can match it.
            final Packet result = sdf.createPacketNode(packet.getNSI());
            result.setID(packet.getID());
            result.setType(InfoQuery.RESULT);
            result.setTo(session.getJID());

            try {
                boolean dirty = false;
                Packet peerRosterPush = null;
                // Locks the user's roster; the lock ends in saveRoster or releaseRoster below, or
                // in the catch block.
                roster = user.getRoster(session, true);
                final Iterator i = query.listElements().iterator();
                while (i.hasNext()) {
                    final RosterItem item = (RosterItem)i.next();
                    final StreamElement oldItem = user.getRosterItem(item.getJID());
                    // A removal request is handled in one of two ways, depending on whether the
                    // existing item holds a MUC user element.
                    if (item.getSubscription().equals(RosterItem.REMOVE)) {
                        // If it is a User_Group roster item, remove it immediately, 
                        // For old UserGroups, subscription type will not be REMOVE
                        // and hence will not come here.
                        // for other roster items, ask the contacts for 
                        // approval first
                        if (oldItem != null && !oldItem.listElements(MUCUserQuery.NAME).isEmpty()) {
                            // Items holding a MUCUserQuery child have no contact to ask, so they
                            // are deleted at once and the client's own item, which carries
                            // subscription remove, is echoed back.
                            user.removeRosterItem(item.getJID());
                            // add the the item - (not the oldItem)
                            // As by this time it is removed from roster.
                            responseQuery.add((StreamElement)item.copy());
                            
                            dirty = true;
                            // Changes are copied to peers only when a cluster exists. The first
                            // changed item creates the peer push, addressed to the user's bare JID
                            // with this session as sender, and later items are appended to that
                            // same query.
                            if(PeerServer.clusterSize() > 0) {
                                if(peerRosterPush == null) {
                                    peerRosterPush = makeRosterPushPacket(session, (StreamElement)item.copy());
                                    peerRosterPush.setFrom(session.getJID());
                                    peerRosterPush.setTo(session.getBareJID());
                                } else {
                                    peerRosterPush.add((StreamElement)item.copy());
                                }
                            }

                        } else {
                            // For an ordinary contact the old state is queued as a copy, and the
                            // live item is marked 'remove'. Later removeSubscription(item, type)
                            // sees that mark, reports true and deletes the item, and the pushed
                            // remove then matches the parked result. A removal of an item that is
                            // not in the roster does nothing.
                            if (oldItem != null) {
                                removals.add((StreamElement)oldItem.copy());
                                oldItem.setAttributeValue("subscription", "remove");
                            }
                        }
                    } else if (oldItem != null) {
                        // updateItem reports true only when group membership changed. Only then
                        // does the item go to peers and do listeners need reloading, but the
                        // merged item is echoed to the client in every case.
                        final boolean itemUpdated = updateItem(oldItem, item);
                        needListenersReload |= itemUpdated;
                        if (itemUpdated && PeerServer.clusterSize() > 0) {
                            if (peerRosterPush == null) {
                                peerRosterPush = makeRosterPushPacket(session, (StreamElement)oldItem.copy());
                                peerRosterPush.setFrom(session.getJID());
                                peerRosterPush.setTo(session.getBareJID());
                            } else {
                                peerRosterPush.add((StreamElement)oldItem.copy());
                            }
                        }
                        responseQuery.add((StreamElement)oldItem.copy());
                    } else {
                        // New items start at subscription none, so a client cannot give itself a
                        // subscription just by adding an item with one.
                        item.setAttributeValue("subscription", "none");
                         // add the new item sent by the client to the roster
                         user.addRosterItem(item.getJID(), item);
                         responseQuery.add((StreamElement)item.copy());
                         if(PeerServer.clusterSize() > 0) {
                             if(peerRosterPush == null) {
                                 peerRosterPush = makeRosterPushPacket(session, (StreamElement)item.copy());
                                 peerRosterPush.setFrom(session.getJID());
                                 peerRosterPush.setTo(session.getBareJID());
                             } else {
                                 peerRosterPush.add((StreamElement)item.copy());
                             }
                         }
                    }
                    // Set for every item processed, so any non-empty query saves the roster, and
                    // only an empty query takes the releaseRoster path.
                    dirty = true;
                }
                // saveRoster both persists the edits and ends the lock, so the peer push is sent
                // only after the local roster is stored.
                if (dirty) {
                    // saves the roster and releases the lock
                    user.saveRoster();
                    if (Log.dbgon()) {
                        Log.debug("[Roster] modified roster: " + roster);
                    }
                    // push the peer roster update to outbound peer connections.
                    if (peerRosterPush != null) {
                        // Sends the combined peer push for all changed items at once.
                        PeerServer.broadcast(peerRosterPush, user);
                    }
                } else {
                    // release the lock
                    user.releaseRoster();
                }
                

                // NOTE: we respond to the presence-based ops FIRST so users
                //       request presence subscription removal, and then the GUI
                //       expects the RESULT to roster request below, indicating
                //       all was processed.
                // Iterate over removals
                //
                final Iterator removed= removals.iterator();
                // Runs after the roster was saved and unlocked, which is why the immediate-removal
                // case below locks it again with getRoster.
                while (removed.hasNext()) {
                    final StreamElement item = (StreamElement)removed.next();
                    final String sType = item.getAttributeValue("subscription");
                    final String sJID = item.getAttributeValue("jid");
                    // Without any subscription in either direction (null, none, or already remove)
                    // there is nobody to notify. The entry is deleted and saved right away, and
                    // the client gets a remove push.
                    if (sType == null ||
                        RosterItem.NONE.equals(sType) ||
                        RosterItem.REMOVE.equals(sType)) {
                        // just remove the entry - we had none
                        // and do an empty broadcast
                        user.getRoster(session, true);
                        user.removeRosterItem(sJID);
                        user.saveRoster();

                        // send a 'remove' to the push client
                        item.setAttributeValue("subscription", "remove");
                        // We need to remove the pending query attribute
                        item.setAttributeValue("ask", null);
                        // The push and the IQ result travel together, push first, so for this
                        // entry the client's request is answered now.
                        pushRosterItem(session, item, result);

                        if (Log.dbgon()) {
                            Log.debug("[Roster] removing pending subscription record");
                        }
                        // Also deletes any pending subscription request this user had stored with
                        // the contact, so it is not delivered later.
                        final LocalUser contact = RealmManager.getUser(sJID);
                        if (contact != null) {
                            contact.deleteStoredSubscription(user.getUID());
                        }

                        // The transaction is stopped on the first immediate removal and nulled, so
                        // later paths do not pass it on again.
                        if (transaction != null) {
                            transaction.stop(0);
                            transaction = null;
                        }

                        // the result was already sent together with the 'push'
                        continue;

                    } else {
                        // store the command for later, we have to send
                        // an 'unsubscribe' or 'unsubscribed' to the item
                        // held under the item as the push that answers it carries it
                        item.setAttributeValue("subscription", "remove");
                        // The result is parked under an item whose subscription is 'remove'.
                        // DelayedRosterResultComparator later matches it against a pushed item
                        // with the same jid and subscription remove, and the response to the
                        // client is sent at that point.
                        session.addDelayedResult(result, item);

                        // Subscription to or both means the user receives the contact's presence,
                        // so unsubscribe is sent. From or both means the contact receives the
                        // user's presence, so unsubscribed is sent. A both item therefore sends
                        // two presences.
                        if (RosterItem.BOTH.equals(sType) ||
                            RosterItem.TO.equals(sType)) {
                            // presenceClass is loaded on first use and cached in the static field
                            // for later calls.
                            final Presence p = (Presence)
                                sdf.createPacketNode(PresenceHandler.NAME, 
                                    presenceClass == null ? presenceClass = loadClass("org.jabberstudio.jso.Presence") : presenceClass);
                            p.setTo(new JID(sJID));
                            p.setFrom(user.getJID());
                            p.setType(Presence.UNSUBSCRIBE);
                            dispatcher.handle(session, p);
                        }                      
                        if (RosterItem.BOTH.equals(sType) ||
                            RosterItem.FROM.equals(sType)) {
                            final Presence p = (Presence)
                                sdf.createPacketNode(PresenceHandler.NAME, 
                                    presenceClass == null ? presenceClass = loadClass("org.jabberstudio.jso.Presence") : presenceClass);
                            p.setTo(new JID(sJID));
                            p.setFrom(user.getJID());
                            p.setType(Presence.UNSUBSCRIBED);
                            dispatcher.handle(session, p);
                        }                      
                    }
                }
            } catch (Exception e) {
                // On failure the lock is released if it was taken, and the parked result is
                // withdrawn so that it is not sent later alongside a push for a request that
                // already got an error.
                if (roster != null) {
                    user.releaseRoster();
                }
                session.removeDelayedResult(result);
                Log.printStackTrace(e);
                errorType = PacketError.CANCEL;
                errorText = e.getMessage();
            }
            // With no deferred removals the client can be answered now. With removals it waits,
            // unless an error occurred.
            if (removals.isEmpty()) {
                if (errorType == null) {
                    // broadcast updates
                    final Packet p = (Packet)sdf.createPacketNode(IQ_NAME, infoQueryClass == null ? infoQueryClass = loadClass("org.jabberstudio.jso.InfoQuery") : infoQueryClass);
                    p.setType(InfoQuery.SET);
                    p.add(responseQuery);
                    p.setID(NMS.getUniqueID());
                    p.setFrom(session.getJID());
                    user.broadcast(p, session);

                    // respond to the pushing client with results
                    p.setTo(session.getJID());
                    // sendResult receives the push p as its last argument and takes over the
                    // transaction.
                    session.sendResult(packet, (StreamElement)null, (JID)null, (JID)null, transaction, p);
                    transaction = null;
                } else {
                    session.sendError(packet, errorType, "internal-server-error", 
                                      errorText, transaction);
                    transaction = null;
                }
            } else {
                // if we have removals, then we don't respond until
                // the RESULT packets arrive from our peers
                if (errorType != null) {
                    // Removals that needed no contact approval have already answered the client
                    // through pushRosterItem. The others wait for their parked result, so only an
                    // error is sent here.
                    session.sendError(packet, errorType, "internal-server-error", 
                                      errorText, transaction);
                    transaction = null;
                }
            }
            // Listeners depend on group membership, so they are reloaded only when some updateItem
            // call reported a group change.
            if(needListenersReload) {
                user.reloadLatentListeners(session);
            } 
        } else if (packet.getType() == InfoQuery.GET) {
            // Get branch: assumes get requests never come from peer-hosted sessions.
            assert ! session.hostedOnPeer();

            // Listener registration runs only on the session's first get, so repeated roster
            // requests do not add the session as a listener again.
            final boolean previouslyRequested = session.rosterRequested();
            session.setRosterRequested(true);

            if (getService != null) {
                transaction = getService.createTransaction();
                transaction.start();
            }

            try {
                // Works on a copy, so the loop needs no lock. A user with no stored roster
                // receives an empty query.
                responseQuery = user.getRosterCopy(session);
                if (responseQuery == null) {
                    responseQuery = sdf.createElementNode(QUERY_NSI, null);
                }
                
                final Iterator i = responseQuery.listElements().iterator();
                while (i.hasNext()) {
                    final StreamElement e = (StreamElement)i.next();
                    final String uid = e.getAttributeValue("jid");
                    try {
                        // Only an available session is registered, so an unavailable one receives
                        // the roster but no presence from contacts.
                        if (!previouslyRequested &&
                            session.isAvailable()) {
                            BaseUser u = getUser(new JID(uid));
                            if (u != null) {
                                String subs = e.getAttributeValue("subscription");
                                // Subscription to or both means the user may see the contact's
                                // presence, so the session becomes a listener of that contact.
                                if (subs != null &&
                                    (RosterItem.BOTH.equals(subs) || RosterItem.TO.equals(subs))) {
                                  u.addListener(session);
                                }
                            } else {
                                if (Log.dbgon()) {
                                    Log.debug("[Roster] cannot locate jid: " +
                                               uid);
                                }
                            }
                        }
                    } catch (Exception re) {
                        Log.printStackTrace(re);
                    }
                }

                // Sent inside the try, so if sending fails the error reply below follows instead.
                session.sendResult(packet, responseQuery, transaction);

            } catch (Exception e) {
                Log.printStackTrace(e);
                errorType = PacketError.CANCEL;
                errorText = e.getMessage();
            }
            // Only the get branch's own failures reach this reply, and errorType is still null
            // whenever the result was sent.
            if (errorType != null) {
                session.sendError(packet, errorType, "internal-server-error", 
                                  errorText, transaction);
            }
            
        } else {
            // Any IQ type other than get or set is rejected without touching the roster.
            session.sendError(packet, PacketError.MODIFY, 
                              "bad-request",
                              "IQ request types are set or get, period.");
        }
    }
    
    /**
     * Merges two roster queries keyed by each item's jid attribute. For example, into {A, B} and
     * that {B', C} gives {A, B', C} with overwrite, where B' takes B's place at the end, and {A,
     * B, C} without. A null into returns that itself.
     */
    private StreamElement merge(StreamElement into, StreamElement that,
                                boolean overwrite) {
        if (into == null) return that;
        final HashMap jids= new HashMap();
        // XXX/mk add a delta update ?
        {
            final Iterator i= into.listElements().iterator();
            while (i.hasNext()) {
                final StreamElement e = (StreamElement)i.next();
                jids.put(e.getAttributeValue("jid"), e);
            }
        }
        {
            final Iterator i= that.listElements().iterator();
            while (i.hasNext()) {
                final StreamElement e = (StreamElement)i.next();
                final StreamElement item =  (StreamElement)jids.get(e.getAttributeValue("jid"));
                if (item != null) {
                    if (overwrite) {
                        into.remove(item);
                        into.add(e);
                    }
                } else {
                    into.add(e);
                }
            }
        }
        return into;
    }

    /**
     * Upgrades an item's subscription when a grant of type stype arrives and reports whether the
     * attribute changed. For example, TO on from gives both, TO on none or a missing value gives
     * to, and TO on to or both leaves it unchanged and returns false; FROM is the mirror image.
     * NONE resets any other value to none.
     */
    private boolean addSubscription(StreamElement item, 
                                   RosterItem.SubscriptionType stype) {
        boolean modified = true;
        String subs = item.getAttributeValue("subscription");

        if (Log.dbgon()) {
            Log.debug("[Roster] upgrading subscription to " + stype +
                      " for item: " + item);
        }

        if (stype.equals(RosterItem.TO)) {
            if (RosterItem.FROM.equals(subs)) {
                item.setAttributeValue("subscription", RosterItem.BOTH.toString());
            } else if (subs == null ||
                       RosterItem.NONE.equals(subs)) {
                item.setAttributeValue("subscription", RosterItem.TO.toString());
            } else {
                modified = false;
            }
        } else if (stype.equals(RosterItem.FROM)) {
            if (RosterItem.TO.equals(subs)) {
                item.setAttributeValue("subscription", RosterItem.BOTH.toString());
            } else if (subs == null || 
                        RosterItem.NONE.equals(subs)) {
                item.setAttributeValue("subscription", RosterItem.FROM.toString());
            } else {
                modified = false;
            }
        } else if (stype.equals(RosterItem.NONE)) {
            if (subs == null ||
                RosterItem.NONE.equals(subs)) {
                modified = false;
                // leave unchanged
            } else {
                item.setAttributeValue("subscription", RosterItem.NONE.toString());
            }
        } else if (stype.equals(RosterItem.BOTH)) {
            item.setAttributeValue("subscription", RosterItem.BOTH.toString());
            modified = false;
        }
        return modified;
    }
    
    /**
     * Copies the client's edits onto the stored item and returns true only when group membership
     * changed. Old groups missing from the new list are detached, and names left in newglist are
     * added from the new item. For example, old {Work, Friends} and new {Friends, Family} detaches
     * Work, keeps Friends and adds Family, returning true.
     */
    private boolean updateItem(final StreamElement oldItem, final RosterItem newItem) {
        boolean groupsChanged = false;
        
        final List newglist = newItem.listGroups();
        
        final Iterator k = oldItem.listElements("group").iterator();
        while (k.hasNext()) {
            final StreamElement g = (StreamElement)k.next();
            // Group names are compared by their normalized text on both sides.
            final String gName = g.normalizeText();
            if (!newglist.remove(gName)) {
                // remove - no longer in group
                groupsChanged = true;
                g.detach();
            }
        }   

        // Whatever is left in newglist after the old groups were matched are the groups to add.
        if (newglist.size() > 0) {
            // add any new ones
            // The ones which we removed from old item and kept in newglist are the remaining
            // ones.
            groupsChanged = true;
            final Iterator n = newItem.listElements("group").iterator();
            while (n.hasNext()) {
                final StreamElement g = (StreamElement)n.next();
                final String gName = g.normalizeText();
                // Removing each name as it is copied ensures a group listed twice in the new item
                // is added only once.
                if (newglist.remove(gName)) {
                    oldItem.add((StreamElement)g.copy());
                }
            }
        }

        // update 'name', 'ask'
        //
        oldItem.setAttributeValue("ask", newItem.getAttributeValue("ask"));
        // ask is always copied from the new item, so a missing value clears it, while name is only
        // overwritten when the client supplies one. Neither change counts as a modification in the
        // return value.
        final String name = newItem.getDisplayName();
        if (name != null) {
            oldItem.setAttributeValue("name", name);
        }

        if (Log.dbgon()) {
            Log.debug ("[Roster] updated roster item: " +
                oldItem.toString() + "  reload=" + groupsChanged);
        }
        
        return groupsChanged;
    }

    /**
     * Downgrades an item when subscription stype is revoked, and returns true when the caller must
     * delete the item. That happens when stype is REMOVE or when the item was already marked
     * remove by a client removal. For example, both minus TO gives from, to minus TO gives none,
     * and from minus TO stays from. A missing value is treated as none.
     */
    private boolean removeSubscription(StreamElement item, 
                                      RosterItem.SubscriptionType stype) {
        boolean remove = false;
        String subs = item.getAttributeValue("subscription");
        if (subs == null) {
            subs = "none";
        }
        
        if (Log.dbgon()) {
            Log.debug("[Roster] remove subscription type=" + stype + 
                      " for item: " + item.toString());
        }

        if (stype.equals(RosterItem.TO)) {
            if (RosterItem.BOTH.equals(subs)) {
                item.setAttributeValue("subscription", RosterItem.FROM.toString());
            } else if (RosterItem.REMOVE.equals(subs)) {
                item.setAttributeValue("subscription", RosterItem.REMOVE.toString());
                remove = true;
            } else if (!RosterItem.FROM.equals(subs)) {
                item.setAttributeValue("subscription", RosterItem.NONE.toString());
            }
        } else if (stype.equals(RosterItem.FROM)) {
            if (RosterItem.BOTH.equals(subs)) {
                item.setAttributeValue("subscription", RosterItem.TO.toString());
            } else if (RosterItem.REMOVE.equals(subs)) {
                item.setAttributeValue("subscription", RosterItem.REMOVE.toString());
                remove = true;
            } else if (!RosterItem.TO.equals(subs)) {
                item.setAttributeValue("subscription", RosterItem.NONE.toString());
            }
        } else if (stype.equals(RosterItem.BOTH)) {
            item.setAttributeValue("subscription", RosterItem.NONE.toString());
        } else if (stype.equals(RosterItem.REMOVE)) {
            item.setAttributeValue("subscription", RosterItem.REMOVE.toString());
            remove = true;
        }

        if (Log.dbgon()) {
            Log.debug("[Roster] removeSubscription - updated roster item: " +
                item + " remove=" + remove);
        }
        return remove;
    }

    //////////////////////////////////////////////////////////////////////////
    //
    // Subscription Protocol
    //
    //////////////////////////////////////////////////////////////////////////

    protected boolean ask(StreamEndPoint session, BaseUser u, Packet packet)
        throws StreamException, SAXException, IOException, ParserConfigurationException, Exception {
        boolean ask = true;
        final BaseUser subscriber = session.getUser();
        final String subscriberUID = session.getBareJID().toString();
        String toSubscription = null;
        final StreamDataFactory sdf = session.getDataFactory();
        
        if (subscriber.equals(u)) {
            // yes, you should always subscribe to yourself.
            ask = false;
        }

        StreamElement item = null;
        if (u instanceof LocalUser) {
            final LocalUser lu = (LocalUser)u;
            // u's roster is only read here to learn how u already sees the subscriber, and is
            // released after the lookup whatever was found.
            final StreamElement toRoster = lu.getRoster(session, false);
            if (toRoster != null) {
                item = lu.getRosterItem(subscriberUID);
                if (item != null) {
                    toSubscription = item.getAttributeValue("subscription");
                    // A from or both entry on u's side means presence already flows to the
                    // subscriber, so no new request is needed.
                    if (toSubscription != null &&
                        (RosterItem.BOTH.equals(toSubscription) ||
                         RosterItem.FROM.equals(toSubscription))) {
                        // XXX/mk/par we should verify that we are not also doing a duplicate request.
                        //
                        // yes, already in roster
                        ask = false;
                    } else if (Log.dbgon()) {
                        Log.debug("[Roster:" + u.getUID() + "] subscription for " +
                                  subscriberUID + " is " + toSubscription);
                    }
                } else if (Log.dbgon()) {
                    Log.debug("[Roster:" + u.getUID() + "] not in roster: " +
                              subscriberUID);
                }
            } else if (Log.dbgon()) {
                Log.debug("[Roster] null roster for " + u.getUID());
            }
            lu.releaseRoster();
        } else if (subscriber instanceof LocalUser) {
            // subscribing to external user
            if (Log.dbgon()) {
                Log.debug("[Roster] asking non-local user: " + u.getUID());
            }
            ask = true;
        }
        
        if (Log.dbgon()) {
            Log.debug("[Roster] ask from - " + subscriberUID + " to " +
                      u.getUID() + " ask=" + ask);
        }
        
        if (!ask) {
            if (subscriber instanceof LocalUser) {
                ((LocalUser)subscriber).getRoster(session, true);
                // When no request is needed, the subscriber's own item is brought in line with
                // what u has already granted.
                StreamElement e = ((LocalUser)subscriber).getRosterItem(u.getJID());
                boolean dirty = false;
                if (Log.dbgon()) {
                    Log.debug("[Roster] DEBUG - sync? - " +
                              subscriberUID + " to " +
                              u.getUID() + " item=" + e);
                }
                if (e != null) {
                    final String subs = e.getAttributeValue("subscription");
                    // For example, if u's item says both and the subscriber's says to, the
                    // subscriber's is raised to both; if u's says from, the subscriber's becomes
                    // to, meaning the subscriber receives u's presence.
                    if (RosterItem.BOTH.equals(toSubscription) &&
                        !RosterItem.BOTH.equals(subs)) {
                        e.setAttributeValue("subscription", RosterItem.BOTH.toString());
                        dirty = true;
                    } else if (RosterItem.FROM.equals(toSubscription) &&
                               !RosterItem.TO.equals(subs)) {
                        e.setAttributeValue("subscription", RosterItem.TO.toString());
                        dirty = true;
                    }
                }
                // A self-subscription always ends as both, and the item is created when it is
                // missing.
                if (subscriber.equals(u)) {
                    // add yourself to your own roster
                    if (e != null) {
                        e.setAttributeValue("subscription", RosterItem.BOTH.toString());
                    } else {
                        e = sdf.createElementNode(ITEM_NAME, null);
                        e.setAttributeValue("jid", u.getJID().toString());
                        e.setAttributeValue("subscription", RosterItem.BOTH.toString());
                        ((LocalUser)subscriber).addRosterItem(u.getJID(), e);
                    }
                    item = e;
                    dirty = true;
                }
                // Changes are saved and pushed only for client sessions; on a peer-hosted session
                // the lock is just released.
                if (dirty &&
                    !session.hostedOnPeer()) {
                    if (Log.dbgon()) {
                        Log.debug("[Roster] synchronizing roster of " +
                                  session.getJID() + " with roster of " +
                                  u.getUID());
                    }
                    ((LocalUser)subscriber).saveRoster();
                    pushRosterItem(session, (StreamElement)e.copy(null));
                } else {
                    ((LocalUser)subscriber).releaseRoster();
                }
            }
        } else {
            // The request packet is stored with local u so that it can be replayed or dropped
            // later through deleteStoredSubscription.
            if (u instanceof LocalUser) {
                ((LocalUser)u).addStoredSubscription(subscriber.getJID(), packet);
            }
            // On the client side the subscriber's item records the pending request with
            // ask=subscribe, and the item is created at none if it is absent.
            if (!session.hostedOnPeer() &&
                subscriber instanceof LocalUser) {
                final LocalUser lSubscriber = (LocalUser)subscriber;
                lSubscriber.getRoster(session, true);
                item = lSubscriber.getRosterItem(u.getJID());
                if (item == null) {
                    if (Log.dbgon()) {
                        Log.debug("[Roster] ask target not in roster: " + 
                                  subscriberUID);
                    }
                    // roster does not contain the item being asked - add it
                    item = sdf.createElementNode(ITEM_NAME, null);
                    item.setAttributeValue("jid", u.getJID().toString());
                    item.setAttributeValue("subscription",
                                           RosterItem.NONE.toString());
                    lSubscriber.addRosterItem(u.getJID(), item);
                }
                item.setAttributeValue("ask", "subscribe");
                lSubscriber.saveRoster();
                pushRosterItem(session, (StreamElement)item.copy());
                // Besides the push from pushRosterItem, the requesting session also receives this
                // set carrying u's JID as sender.
                final StreamElement askQuery = 
                    sdf.createElementNode(QUERY_NSI, null);
                askQuery.add((StreamElement)item.copy());
                final Packet p = (Packet)
                    sdf.createPacketNode(IQ_NAME, infoQueryClass == null ? infoQueryClass = loadClass("org.jabberstudio.jso.InfoQuery") : infoQueryClass);
                p.setType(InfoQuery.SET);
                p.add(askQuery);
                p.setTo(session.getJID());
                p.setFrom(u.getJID());
                p.setID(NMS.getUniqueID());
                // send the pending 'ask' to the requesting client
                session.send(p);

                return true;
            }
        }
        return ask;
    }
    
    /**
     * Pushes the item without pairing it with any IQ result.
     */
    public void pushRosterItem(final StreamEndPoint session, 
                               final StreamElement item)
        throws StreamException {
        pushRosterItem(session, item, null);
    }


    /**
     * Builds an IQ set whose to and from are both the session's JID, with a fresh unique ID and a
     * roster query holding item. The item is added as given, so callers pass copies, and peer
     * pushes overwrite from and to afterwards.
     */
    private Packet makeRosterPushPacket(final StreamEndPoint session, final StreamElement item)
        throws StreamException {
        final StreamDataFactory sdf = session.getDataFactory();

        final Packet p = (Packet)
            sdf.createPacketNode(IQ_NAME, infoQueryClass == null ? infoQueryClass = loadClass("org.jabberstudio.jso.InfoQuery") : infoQueryClass);
        p.setType(InfoQuery.SET);
        p.setTo(session.getJID());
        p.setID(NMS.getUniqueID());
        p.setFrom(session.getJID());
        // add query packet
        final RosterQuery query =
            (RosterQuery)
            sdf.createElementNode(QUERY_NSI, rosterQueryClass == null ? rosterQueryClass = 
                loadClass("org.jabberstudio.jso.x.core.RosterQuery") : rosterQueryClass);
        p.add(query);
        query.add(item);

        return p;
    }

    /**
     * Sends the push to the user's other sessions through broadcast, excluding this session, and
     * then to this session itself. When a result is supplied, it goes in the same send, placed
     * after the push.
     */
    public void pushRosterItem(final StreamEndPoint session, 
                               final StreamElement item,
                               final Packet resultPacket)
        throws StreamException {
        final Packet p = makeRosterPushPacket(session, item);
        // broadcast the roster update to local lods
        session.getUser().broadcast(p, session);
        if (resultPacket != null) {
            // send the push together with the result packet
            final Packet[] pa = new Packet[2];
            pa[0] = p;
            pa[1] = resultPacket;
            session.send(pa);
        } else {
            session.send(p);
        }
    }
    
    /**
     * Completes a deferred removal once the contact has answered. The item is deleted, saved, and
     * pushed with subscription remove, and the method returns true only when the item existed. If
     * the session's user is not local, false is returned without touching the roster.
     */
    protected boolean removeSubscription(LocalUser user, 
                                         StreamEndPoint session, 
                                         JID itemJID) 
        throws StreamException,  Exception {
        if (!(session.getUser() instanceof LocalUser)) {
            return false;
        }
        final StreamDataFactory sdf = session.getDataFactory();

        final Packet p = 
            (Packet)sdf.createPacketNode(IQ_NAME, infoQueryClass == null ? infoQueryClass = loadClass("org.jabberstudio.jso.InfoQuery") : infoQueryClass);
        p.setType(InfoQuery.SET);
        final RosterQuery query =
              (RosterQuery)sdf.createElementNode(QUERY_NSI, rosterQueryClass == null ? rosterQueryClass = loadClass("org.jabberstudio.jso.x.core.RosterQuery") : rosterQueryClass);
        p.setFrom(session.getJID());
        p.setID(NMS.getUniqueID());
        p.add(query);
        
        final String sItemJID = itemJID.toString();
        
        // Locks the roster; it is released through saveRoster when the item exists, or
        // releaseRoster otherwise.
        user.getRoster(session, true);
        StreamElement item = user.getRosterItem(sItemJID);
        
        if(item != null) {
            item = (StreamElement)item.copy();
            item.setAttributeValue("subscription", "remove");
            query.add(item);
            user.removeRosterItem(sItemJID);
            user.saveRoster();
            // The pushed copy carries subscription remove, so it matches a result parked by the
            // client removal path for the same jid.
            final Packet result = session.getDelayedResult(_delayedResultComparator, item);

            if(result == null) {
                // broadcast the roster update to local lods
                user.broadcast(p);
            } else {
                // broadcast the roster update to local lods
                user.broadcast(p, session);

                // respond back to originally requesting client
                p.setTo(session.getJID());
                final Packet[] pa = new Packet[2];
                pa[0] = p;
                pa[1] = result;
                session.send(pa);
            }
            if (Log.dbgon()) {
                Log.debug("[Roster] pushed roster update (remove): " + p);
            }
            return true;
        } else {
            user.releaseRoster();
        }
        return false;
    }

    /**
     * Applies a grant or revocation of one subscription direction for itemJID in user's roster and
     * pushes the resulting item. A missing item is ignored for TO. For other types it is created:
     * on a grant it is stored with that type, while on a revocation it is only pushed with none
     * and the stored request is dropped.
     */
    protected boolean updateSubscription(LocalUser user, 
                                         StreamEndPoint session, 
                                         JID itemJID,
                                         boolean subscribed,
                                         RosterItem.SubscriptionType type) 
        throws StreamException,  Exception {
        
        boolean modified = false;
        boolean removed = false;
        final StreamDataFactory sdf = session.getDataFactory();
        
        final Packet p = 
            (Packet)sdf.createPacketNode(IQ_NAME, infoQueryClass == null ? infoQueryClass = loadClass("org.jabberstudio.jso.InfoQuery") : infoQueryClass);
        p.setType(InfoQuery.SET);
        p.setFrom(session.getJID());
        p.setID(NMS.getUniqueID());
        final RosterQuery query =
              (RosterQuery)sdf.createElementNode(QUERY_NSI, rosterQueryClass == null ? rosterQueryClass = loadClass("org.jabberstudio.jso.x.core.RosterQuery") : rosterQueryClass);
        p.add(query);
        
        final String sItemJID = itemJID.toString();
        
        user.getRoster(session, true);
        StreamElement item = user.getRosterItem(sItemJID);
        if (item == null) {            
            if (Log.dbgon()) {
                Log.debug("[Roster] update subscription of non-existing item " +
                          sItemJID + " in roster of " + user.getUID() +
                          " add=" + subscribed);
            }
            if (RosterItem.TO.equals(type)) {
                // no-op !?
            } else {
                // The item built for a missing entry is stored only on a grant, as a copy; on a
                // revocation it exists only in the push.
                item = query.createItem(itemJID);
                if (subscribed) {
                  item.setAttributeValue("subscription", type.toString());
                  user.addRosterItem(sItemJID, (StreamElement)item.copy());
                  modified = true;
                } else {
                  item.setAttributeValue("subscription", "none");
                  user.deleteStoredSubscription(itemJID);
                  modified = true;
                }
            }
        } else {
            // A grant upgrades through addSubscription. A TO or BOTH grant answers the pending
            // request, so ask is cleared; a FROM or BOTH grant on a client session consumes the
            // stored request from that contact.
            if (subscribed) {
                modified = addSubscription(item, type);
                if (RosterItem.TO.equals(type) ||
                    RosterItem.BOTH.equals(type)) {
                    item.setAttributeValue("ask", null);
                }
                if (!session.hostedOnPeer()) {
                    if (RosterItem.FROM.equals(type) ||
                       RosterItem.BOTH.equals(type)) {
                      //XXX:mk -- this is not the right code, as we get to&from subscriptions in separate calls to this method.
                      user.deleteStoredSubscription(bareJID(itemJID));
                    }
                    
                }
            } else {
                // could be eiter 'to' or 'from' subscription remove
                final String subs = item.getAttributeValue("subscription");
                // A revocation counts as a change when the item held both or exactly the revoked
                // direction. TO and BOTH always count, since they also clear the pending ask.
                modified =  RosterItem.BOTH.equals(subs) || type.equals(subs);
                if (RosterItem.FROM.equals(type) ||
                    RosterItem.BOTH.equals(type)) {
                    user.deleteStoredSubscription(bareJID(itemJID));
                }                  
                if (RosterItem.TO.equals(type) ||
                    RosterItem.BOTH.equals(type)) {
                    modified  = true;
                    item.setAttributeValue("ask", null);
                }
                // Deletion happens only when removeSubscription reports it, that is for REMOVE or
                // for an item already marked remove by the client.
                if (removeSubscription(item, type)) {
                    user.removeRosterItem(sItemJID);
                    removed = true;
                }
            }
            query.add((StreamElement)item.copy());
        }
        // The roster is persisted only for client sessions; on a peer-hosted session the lock is
        // just released.
        if (modified || removed) {
            if (!session.hostedOnPeer()) {
                user.saveRoster();
            } else {
                user.releaseRoster(); // XXX we should save the roster to disk 
            }

            // This is how a deferred client removal is answered. For example, the user removes a
            // contact held at both, the item is marked remove and the result parked; the contact's
            // unsubscribed leads here with type TO, removeSubscription keeps remove and deletes
            // the item, and the pushed copy matches the parked result, which is sent with this
            // push.
            final Packet result = session.getDelayedResult(_delayedResultComparator, item);

            if(result == null) {
                 // broadcast the roster update to local lods
                user.broadcast(p, null, null, true);
            } else {
                 // broadcast the roster update to local lods
                user.broadcast(p, session, null, true);
  
                // respond back to originally requesting client
                p.setTo(session.getJID());
 
                final Packet[] pa = new Packet[2];
                pa[0] = p;
                pa[1] = result;
                session.send(pa);
            }
            if (Log.dbgon()) {
                Log.debug("[Roster] pushed roster update: " + p);
            }
        } else {
            user.releaseRoster();
        }
        return modified;
    }
    
    /**
     * Applies one subscription change to both local rosters. The subscriber (from) gets a TO
     * change toward 'to', and the contact gets a FROM change toward 'from'; whichever side is not
     * a known local user is skipped. Failures on one side are logged so that the other side is
     * still updated, and only the subscriber side's change flag is returned.
     */
    protected boolean updateSubscription(JID from, JID to, StreamEndPoint session, 
                                         boolean subscribed)
        throws StreamException, SAXException, IOException, ParserConfigurationException, Exception {
        LocalUser subscriber;
        LocalUser contact;
        boolean modified = false;

        final StreamDataFactory sdf = session.getDataFactory();

        if (Log.dbgon()) {
            Log.debug("[Roster] updateSubscription from " + from.toString() +
                      " to " + to.toString() + " add=" + subscribed);
        }

        subscriber = RealmManager.getUser(from);
        contact = RealmManager.getUser(to);
        try {
            if (subscriber != null) {
                modified = updateSubscription(subscriber, session, to, subscribed, RosterItem.TO);
            }
        } catch (RealmException re) {
            Log.printStackTrace(re);
            if (Log.dbgon()) {
                Log.debug("[Roster] updateSubscription error: " +
                           re.getMessage());
            }
        } catch (StreamException se) {
            Log.printStackTrace(se);
            if (Log.dbgon()) {
                Log.debug("[Roster] failed to push updated roster: " + 
                           se.getMessage());
            }
        } catch (Exception e) {
            Log.printStackTrace(e);
            if (Log.dbgon()) {
                Log.debug("[Roster] updateSubscription error: " + e.getMessage());
            }
        }
        
        try {
            if (contact != null) {
                updateSubscription(contact, session, from, subscribed, RosterItem.FROM);
            }
        } catch (RealmException re) {
            if (Log.dbgon()) {
                Log.debug("[Roster] updateSubscription error " +
                           re.getMessage());
            }
        } catch (StreamException se) {
            if (Log.dbgon()) {
                Log.debug("[Roster] failed to push updated roster: " + 
                           se.getMessage());
            }
        } catch (Exception e) {
            Log.printStackTrace(e);
            if (Log.dbgon()) {
                Log.debug("[Roster] updateSubscription error: " + e.getMessage());
            }
        }
        
        return modified;
    }

    /**
     * Parses stored roster XML and imports it into the session's element factory; null or blank
     * input yields null.
     */
    protected  static StreamElement buildRosterQuery(String xml, StreamEndPoint session)
        throws SAXException, IOException, ParserConfigurationException, Exception {
        if (Log.dbgon()) {
            Log.debug("[RosterHandler#buildRosterQuery] from " + xml);
        }
        if (xml != null && xml.trim().length() > 0) {
            return session.importElement(parseXML(xml));
        }
        if (Log.dbgon()) {
             Log.debug("[RosterHandler#buildRosterQuery] returning null");
        }
        return null;
    }
    
    /**
     * True when any group child's normalized text equals pattern exactly, case-sensitive: an item
     * in group Work matches Work but not work.
     */
    protected static boolean hasGroup(StreamElement item, String pattern) {

        final Iterator g = item.listElements("group").iterator();
        while (g.hasNext()) {
            final StreamElement group = (StreamElement)g.next();
            final String gname = group.normalizeText();
            if (gname.equals(pattern)) {
                return true;
            }
        }
        return false;
    }
    
     /**
      * Synchronized on the handler like the update and remove methods, so the read-modify-save
      * sequences on news rosters through one handler do not interleave.
      */
     protected synchronized StreamElement getNewsRoster(BaseUser user, 
                                               StreamEndPoint session) 
         throws SAXException, IOException, ParserConfigurationException, Exception {
          return UserSettings.getNewsRoster(user, session);
    }
   
    /**
     * Records the user's affiliation with a pubsub node in the stored news roster, then saves the
     * whole roster as a string. Entities are matched on their node attribute, ignoring case.
     */
    protected synchronized void updateNewsRoster(BaseUser user, 
                                                   StreamElement entity,
                                                   String nodeName,
                                                   StreamEndPoint session, 
                                                   boolean overwrite) 
                                                   throws SAXException, Exception {
  
        boolean entityFound = false;
        StreamElement newsRoster = getNewsRoster(user,session);
        if (newsRoster != null) {
            StreamElement entities = newsRoster.getFirstElement("affiliations");
            if (entities != null) {
               for (Iterator i= entities.listElements("entity").iterator(); i.hasNext();) {
                   StreamElement newsRosterElem =(StreamElement)i.next();
                   // Every matching entity is updated, not only the first. The subscription is
                   // always copied from entity, while the affiliation changes only when overwrite
                   // is set.
                   if (nodeName.equalsIgnoreCase(newsRosterElem.getAttributeValue("node"))) {
                       if (overwrite) { newsRosterElem.setAttributeValue("affiliation", entity.getAttributeValue("affiliation")); }
                       if (Log.dbgon()) Log.debug("[RosterHandler#updateNewsRoster] entity passed on"+entity.toString());
                       if (Log.dbgon()) Log.debug("[RosterHandler#updateNewsRoster] subscription attribute " +entity.getAttributeValue("subscription"));
                       newsRosterElem.setAttributeValue("subscription", entity.getAttributeValue("subscription"));
                       if (Log.dbgon()) Log.debug("[RosterHandler#updateNewsRoster] user roster "+newsRoster.toString());
                       if (Log.dbgon()) Log.debug("[RosterHandler#updateNewsRoster] updating affiliations");   
                       entityFound = true; 
                   }
               } 
               // With no matching node the passed entity itself is appended.
               if (!entityFound)  {
                   if (Log.dbgon()) Log.debug("[RosterHandler#updateNewsRoster] adding new entity");
                   entities.add(entity);
               }
            }
        } else {
          //If existing entities do not have stored news roster create it.
            if(Log.dbgon()) Log.debug("[RosterHandler#updateNewsRoster] creating news roster for the first time");
            // With no stored news roster a new pubsub query is built whose only child is an
            // affiliations container holding entity.
            PubSubQuery pubsubquery = (PubSubQuery) session.getDataFactory().
                    createExtensionNode(NewsHandler.NSI_PUBSUB, pubSubQueryNodeClass == null ? pubSubQueryNodeClass = 
                loadClass("org.netbeans.lib.collab.xmpp.jso.impl.x.pubsub.PubSubQueryNode") : pubSubQueryNodeClass);
            EntityContainer entities = pubsubquery.createAffiliationsElement();
            // A PubSubEntityElement goes through the container's typed adder; any other element is
            // added as a plain child.
            if(entity instanceof PubSubEntityElement)
                entities.addPubSubEntity((PubSubEntityElement)entity);
            else
                entities.add(entity);
            pubsubquery.add(entities);
            newsRoster = pubsubquery; 
         
        }
          // The news roster is saved on every call, even when nothing in it changed.
          UserSettings.saveNewsRoster(user,newsRoster.toString());
    }

  
    /**
     * Only users of local sessions are handled, and a user with no stored news roster is left
     * unchanged.
     */
    protected synchronized void removeNewsRoster(BaseUser user,
                                                   String[] nodeNames,
                                                   StreamEndPoint session) 
                                                   throws SAXException, Exception {
         if (!(session.getUser() instanceof LocalUser)) {
            return;
        }
        StreamElement newsRoster = getNewsRoster(user,session);
        if (newsRoster != null) {
            removeNewsRoster(user,nodeNames,newsRoster);
        }
    }

    /**
     * Drops every affiliation entity whose node attribute is in nodeNames, and saves only when at
     * least one was removed.
     */
    protected synchronized void removeNewsRoster(BaseUser user,
                                                  String[] nodeNames,
                                                  StreamElement newsRoster) 
                                                 throws SAXException, Exception {
        StreamElement affilElem = newsRoster.getFirstElement("affiliations");
        StreamElement newsRosterItem = null;
        boolean changed = false;
        Map nodeMap = new HashMap();
        for (int i=0; i<nodeNames.length; i++) {
            // The map serves as a set of node names; the stored value only needs to be non-null
            // for the lookup below.
            nodeMap.put(nodeNames[i], "dummy");
        }
        for (Iterator i= affilElem.listElements("entity").iterator(); i.hasNext();) {
            newsRosterItem =(StreamElement)i.next();

            // Node names here are matched exactly, unlike the case-insensitive match in
            // updateNewsRoster.
            if(nodeMap.get(newsRosterItem.getAttributeValue("node")) != null) {
                if(Log.dbgon()) Log.debug("Removing stale news roster item "+newsRosterItem);
                affilElem.remove(newsRosterItem);
                changed = true;
            }
        }
        if(changed)
           UserSettings.saveNewsRoster(user,newsRoster.toString());
    }

    /**
     * Resolves a class by name and turns a missing class into an unchecked NoClassDefFoundError
     * carrying the cause, so it can be used inside the conditional expressions that fill the cache
     * fields.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cause) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cause);
        }
    }
    static Class rosterHandlerClass;
    /**
     * These caches are filled on first use through the pattern x == null ? x = loadClass(...) : x.
     * If two threads race on first use, both end up holding the same Class object.
     */
    static Class presenceClass;
    static Class infoQueryClass;
    static Class rosterQueryClass;
    static Class pubSubQueryNodeClass;

    /**
     * Used only as a match test with getDelayedResult, not as an ordering: 0 means the pushed item
     * answers the parked request, and every non-match returns 1. For example, a parked a@x/remove
     * against a pushed a@x/remove gives 0, and against a@x/none gives 1.
     */
    class DelayedRosterResultComparator implements Comparator {

        public int compare(final Object first, final Object second) {
            if (!(second instanceof StreamElement) || !(first instanceof StreamElement)) {
                // only roster items can be matched
                return 1;
            } else {
                // compare by jid, subscription ..
                final StreamElement requestedItem = (StreamElement)first;
                final StreamElement pushedItem = (StreamElement)second;
                // Both jid attributes are parsed as JIDs, so address forms that JID treats as
                // equal still match.
                final JID requestedItemJID = new JID(requestedItem.getAttributeValue("jid"));
                final JID pushedItemJID = new JID(pushedItem.getAttributeValue("jid"));

                if (requestedItemJID != null && !requestedItemJID.equals(pushedItemJID)) {
                    return 1;
                } else {
                    final String requestedType = requestedItem.getAttributeValue("subscription");
                    final String pushedType = pushedItem.getAttributeValue("subscription");
                    // The subscription values must be present on the parked item and equal
                    // ignoring case.
                    if (requestedType != null && requestedType.equalsIgnoreCase(pushedType)) {
                        return 0;
                    }
                    return 1;
                }
            }
        }
    }

}
