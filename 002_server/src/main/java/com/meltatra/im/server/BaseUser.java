package com.meltatra.im.server;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.JSOImplementation;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.x.core.PrivacyList;
import org.netbeans.lib.collab.util.Worker;
import org.netbeans.lib.collab.xmpp.jso.iface.x.amp.AMPExtension;
import org.netbeans.lib.collab.xmpp.jso.iface.x.amp.AMPRule;
import org.netbeans.lib.collab.xmpp.jso.iface.x.amp.AMPUtilities;

/**
 * Base class for all users
 *  
 */
public class BaseUser extends IMPrincipal implements StreamFilter {

    /**
     * These are non-peer listeners subscribed to this user whether or not sessions exist. New
     * sessions replay them in reloadLatentListeners.
     */
    LinkedList _latentSubscriptions = new LinkedList();
    /**
     * These are peer endpoints subscribed to this user. accept matches inbound streams against
     * them.
     */
    LinkedList _peerSubscriptions = new LinkedList();
    /**
     * This maps each resource to its session, one session per resource. It is guarded by this.
     */
    HashMap resources = new HashMap();
    StreamEndPoint activeSession;
    ArchiveProviders _archive = ArchiveProviders.getArchiveProvider();
    /**
     * These counters are shared by all users and changed only under _statsLock.
     */
    static int _statsCntSessions = 0;
    static int _statsCntListeners = 0;
    static int _statsNumLatentSubscriptions = 0;
    static Object _statsLock = new Object();

    public BaseUser(String uid, String domain, String display) {
        super(uid, domain, display);
        if (Log.dbgon()) {
            Log.debug("User[" + getUID() + "] created " + this.hashCode());
        }
    }

    public BaseUser(String uid, String domain, String display, String email) {
        super(uid, domain, null, display, email);
        if (Log.dbgon()) {
            Log.debug("User[" + getUID() + "] created " + this.hashCode());
        }
    }

    public BaseUser(String uid, String domain) {
        super(uid, domain);
        if (Log.dbgon()) {
            Log.debug("User[" + getUID() + "] created " + this.hashCode());
        }
    }

    /**
     * This returns a snapshot, so callers can iterate without the lock while sessions are added or
     * removed.
     */
    public synchronized Iterator sessionsIterator() {
        LinkedList list = new LinkedList();
        Iterator i = resources.values().iterator();
        while (i.hasNext()) {
            list.add(i.next());
        }
        return list.iterator();
    }

    /**
     * Returns true if the user has one or more open sessions
     */
    public synchronized boolean isLoggedOn() {
        return resources.size() > 0;
    }

    /**
     * Checks whether the user has the privilege to send to a specific user.
     * The base implementation allows every sender.
     * 
     * @param sender the user who is sending
     */
    public boolean checkSender(BaseUser sender) {
        return true;
    }

    /**
     * Adds this listener to all open sessions for this user
     * 
     * @return boolean <code>true</code> if any session actually accepted
     * the listener
     */
    public synchronized boolean addListener(EndPointListener listener) {
        boolean changed = false;

        // Loop through available resources
        Iterator iter = this.sessionsIterator();
        while (iter.hasNext()) {
            StreamEndPoint s = (StreamEndPoint) iter.next();
            if (Log.dbgon()) {
                Log.debug("User[" + getUID() + "] add listener: "
                        + listener.getJID());
            }

            // Privacy is evaluated only for a LocalUser whose session has an active privacy list.
            // Every other listener is added directly.
            PrivacyList pl = s.getActivePrivacyList();
            // For registered users check for privacy
            if (pl != null && (this instanceof LocalUser)) {
                Presence p = s.getPresence();

                // If there is no presence yet, create an empty one
                if (p == null) {
                    // The Presence class is resolved once and cached in presenceClass.
                    p = (Presence) s.getDataFactory().createPacketNode(
                            PresenceHandler.NAME,
                            (presenceClass == null) ? (presenceClass = classForName("org.jabberstudio.jso.Presence"))
                                    : presenceClass);
                }
                // Else clone the presence so that privacy lists are not
                // sticky.
                else {
                    // The stored presence is copied so that setting from and to for privacy
                    // evaluation does not change the session's own presence.
                    p = (Presence) p.copy();
                }
                // No from in presence packet
                if (p.getFrom() == null) {
                    p.setFrom(s.getJID());
                }

                p.setTo(listener.getJID());

                assert (null != this.getJID());
                assert (null != listener.getJID());
                if (PrivacyHandler.evaluate(
                        p, (LocalUser) this, pl, false))
                    changed |= addListenerAndNotify(s, listener);
                else {
                    // Do not send unavailable presence to ourselves
                    if (!(this.getJID().equals(listener.getJID()))) {
                        p = s.getUnavailablePresence();
                        p.setTo(listener.getJID());
                        listener.send(p);
                    }
                }
            } else
                changed |= addListenerAndNotify(s, listener);
        }

        // Handle the case where there are no sessions to listen
        if (resources.size() == 0 && !(listener instanceof PeerEndPoint)) {
            Presence pres = PresenceHandler.getUnavailable(this.getJID());
            if (pres != null) {
                pres.setTo(listener.getJID());
                listener.send(pres);
            }
        }

        // Add to latent subscription
        addLatentSubscription(getUID(), listener);
        return changed;
    }

    /**
     * Adds this listener for latent presence. Latent presence will be sent
     * immediately if user is already available, else will be signalled after
     * user signs in.
     * 
     * @param jid the jid to which the peer is asking to be subscribed
     * 
     * @param listener endpoint that is added as listener
     */
    private void addLatentSubscription(String jid, EndPointListener listener) {
        // Peer listeners are kept apart from latent subscriptions and never counted in the
        // statistics. contains keeps out duplicates.
        if (listener instanceof PeerEndPoint) {
            if (!_peerSubscriptions.contains(listener)) {
                if (Log.dbgon()) {
                    Log.debug("User[" + getUID() + "] adding peer listener: "
                            + listener.getJID());
                }

                _peerSubscriptions.add(listener);
                listener.addSubscribedUser(this);
            }
        } else if (!_latentSubscriptions.contains(listener)) {
            // The counter rises only when the listener is really added, and
            // removeLatentSubscription lowers it only when removal succeeds. This keeps the count
            // balanced across duplicate calls.
            synchronized (_statsLock) {
                _statsNumLatentSubscriptions++;
            }
            if (Log.dbgon()) {
                Log.debug("User["
                        + getUID()
                        + "] add latent subscription from: "
                        + listener.getJID()
                        + " STAT:numLatentSubscription="
                        + _statsNumLatentSubscriptions);
            }

            _latentSubscriptions.add(listener);
            listener.addSubscribedUser(this);
        }
    }

    protected void addSubscribedUser(BaseUser u) {
    }

    /**
     * Called to add a subscriber for the user
     * 
     * @param u the subscribing user whose available sessions become listeners
     */
    protected void addSubscriber(BaseUser u) {
        // Only the subscriber's currently available sessions become listeners here.
        Iterator iter = u.availableSessionsIterator();
        while (iter.hasNext()) {
            addListener((EndPointListener) iter.next());
        }
        u.addSubscribedUser(this);
        if (Log.dbgon()) {
            Log.debug("User[" + getUID() + "] added subscriber: " + u.getUID());
        }
    }

    /**
     * Removes latent subscription
     * 
     * @param jid the jid to which the peer asked to be subscribed
     */
    private void removeLatentSubscription(String jid, EndPointListener listener) {
        if (listener instanceof PeerEndPoint) {
            if (Log.dbgon()) {
                Log.debug("User[" + getUID() + "] removing peer listener: "
                        + listener.getJID());
            }

            _peerSubscriptions.remove(listener);
        } else if (_latentSubscriptions.remove(listener)) {
            synchronized (_statsLock) {
                _statsNumLatentSubscriptions--;
            }
            if (Log.dbgon()) {
                Log.debug("User[" + getUID() + "] remove latent subscription"
                        + " from: " + listener.getJID() + " to " + jid
                        + " STAT:numLatentSubscription="
                        + _statsNumLatentSubscriptions);
            }
        }
    }

    /**
     * Removes this listener from all open sessions for this user
     */
    public synchronized void removeListener(EndPointListener listener) {
        Iterator iter = sessionsIterator();
        while (iter.hasNext()) {
            StreamEndPoint s = (StreamEndPoint) iter.next();
            String resource = s.getJID().getResource();
            if (Log.dbgon()) {
                Log.debug("User[" + getUID() + "] remove listener: "
                        + listener.getJID());
            }

            removeListenerAndNotify(s, listener);
        }

        // Remove the latent subscription
        removeLatentSubscription(getUID(), listener);
    }

    /**
     * Adds a session to the user.
     * 
     * @param session the session to add
     */
    public void addSession(StreamEndPoint session) {
        StreamEndPoint kissed = null;
        String resource = session.getJID().getResource();

        // The map and counters change under the user lock. The evicted session is only told to
        // leave after the lock is released, so its unavailable presence and stream error never go
        // out while this monitor is held.
        synchronized (this) {
            // If a session with the same resource exists,
            // we need to replace it.
            kissed = getSession(resource);

            // If you are adding the same session again, there is nothing
            // to replace
            if (kissed == session) {
                // Re-adding the same session evicts nothing and counts no new session.
                kissed = null;
                if (Log.dbgon()) {
                    Log.debug("User[" + getUID()
                            + "] adding same resource twice: " + resource);
                }
            } else if ((kissed != null) && (kissed.getUser() != null)
                    && (kissed.getUser() instanceof LocalUser)) {
                if (Log.dbgon()) {
                    Log.debug("User[" + getUID()
                            + "] kissing old session goodbye: " + resource);
                }
            } else {
                // This is a new resource, not nulled out by a kiss
                if (Log.dbgon())
                    Log.debug("User[" + getUID() + "] new resource: "
                            + resource);
                synchronized (_statsLock) {
                    _statsCntSessions++;
                }
            }

            if (Log.dbgon()) {
                Log.debug("User[" + getUID() + "] new session: " + resource
                        + " " + this.hashCode() + " STAT:numSessions="
                        + _statsCntSessions);
            }
            resources.put(resource, session);

            // Set the active session
            if (activeSession == null || activeSession == kissed
                    || activeSession.getPriority() <= session.getPriority()) {
                activeSession = session;
                if (Log.dbgon()) {
                    Log.debug("User[" + getUID() + "] active session: "
                            + activeSession.getJID().getResource() + " "
                            + this.hashCode());
                }
            }
        }

        // The displaced session first announces unavailability and then gets a conflict stream
        // error. It is no longer in the map at this point.
        if (kissed != null) {
            // An orphaned session. Clobber it.

            kissed.sendUnavailable();
            kissed.sendStreamError("conflict");
        }

    }

    /**
     * Renames a session for the user. If a session is already in the new
     * resource, it will be replaced. If a session in the old resource
     * does not exist, renaming will not proceed
     * 
     * @param session the session object to be renamed
     * @param resource The new resource name
     * 
     */
    public synchronized void renameSession(StreamEndPoint session,
            String resource) {
        // Renaming happens only if some session holds the old resource. Unlike addSession, a
        // session already at the new resource is dropped from the map without being notified.
        String oldResource = session.getJID().getResource();
        StreamEndPoint existing;

        existing = getSession(oldResource);

        // If a session with the old resource exists, proceed with rename
        if (existing != null) {

            this.resources.remove(oldResource);
            this.resources.put(resource, session);

            JID jid = session.getJID();

            // The JID is rebuilt with the same node and domain and the new resource.
            session.setJID(new JID(jid.getNode(), jid.getDomain(), resource));
        }
    }

    /**
     * Iterator over all sessions which have received initial presence
     */
    public Iterator availableSessionsIterator() {
        // The values are copied under the lock, but the availability filter runs outside it, so
        // isAvailable is never called while holding this monitor.
        LinkedList list = new LinkedList();
        synchronized (this) {
            Iterator i = resources.values().iterator();
            while (i.hasNext()) {
                list.add(i.next());
            }
        }
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            StreamEndPoint session = (StreamEndPoint) iter.next();
            if (!session.isAvailable())
                iter.remove();
        }
        return list.iterator();
    }

    /**
     * Returns true if an available session is hosted locally rather than on a peer
     */
    public synchronized boolean hasHostedSession() {
        Iterator iter = resources.values().iterator();
        while (iter.hasNext()) {
            StreamEndPoint session = (StreamEndPoint) iter.next();
            if (session.isAvailable() && !session.hostedOnPeer())
                return true;
        }
        return false;
    }

    /**
     * Removes this session from the list of sessions
     */
    public synchronized void removeSession(StreamEndPoint session) {
        // A session without a JID was never registered
        org.jabberstudio.jso.JID jid = session.getJID();

        // A session without a JID was never put in the map, so there is nothing to remove.
        if (null == jid)
            return;

        String resource = jid.getResource();

        // Attempt to extract the resource
        Object existing = resources.remove(resource);

        // test equality and completion
        if (existing == session) {
            synchronized (_statsLock) {
                _statsCntSessions--;
            }
            if (Log.dbgon())
                Log.debug("User[" + getUID() + "] closing session: "
                        + session.getJID().getResource()
                        + " STAT:numSessions=" + _statsCntSessions);

            // The active session is recomputed only when this very session was removed.
            resetActiveSession();

            // Another session holds this resource: put it back
        } else if (null != resource && null != existing) {
            resources.put(resource, existing);
        } else {
            if (Log.dbgon())
                Log.debug("User[" + getUID()
                        + "] reinserting session encountering null - ignoring : "
                        + existing + " , " + resource);
        }
    }

    /** 
     * Called by user when going offline
     */
    public void dispose() {
    }

    public boolean ready() {
        return true;
    }

    /*
     * Reset active session with highest priority. Does not trigger any
     * outbound traffic
     */
    void resetActiveSession() {
        // Set active session to be one with the highest priority or one with
        // same priority and
        // highest status
        StreamEndPoint newActiveSession = null;
        // Only available sessions count, so activeSession becomes null when none is available. The
        // highest priority wins, isMoreAvailableThan breaks ties, and on a full tie the first in
        // HashMap order stays.
        Iterator iter = availableSessionsIterator();
        while (iter.hasNext()) {
            StreamEndPoint s = (StreamEndPoint) iter.next();
            if (newActiveSession == null) {
                newActiveSession = s;
            } else if (newActiveSession.getPriority() < s.getPriority()) {
                newActiveSession = s;
            } else if (newActiveSession.getPriority() == s.getPriority()
                    && s.isMoreAvailableThan(newActiveSession.getPresence()))
                newActiveSession = s;
        }
        activeSession = newActiveSession;
        if (activeSession != null && Log.dbgon())
            Log.debug("User[" + getUID() + "] active session: "
                    + activeSession.getJID().getResource());
    }

    /**
     * Gets a session for the user. If you want a specific session use getSession(resource).
     * This always returns the session with the highest priority.
     * 
     * @return the active session
     */
    public StreamEndPoint getSession() {
        if (activeSession == null)
            if (Log.dbgon())
                Log.debug("User[" + getUID() + "] no active session" + " "
                        + this.hashCode());
        return activeSession;
    }

    /**
     * Gets a session for the user
     * 
     * @param resource the resource to match against
     * @return StreamEndPoint the matched session
     */
    public StreamEndPoint getSession(String resource) {
        StreamEndPoint session;

        // A null or empty resource selects the active session.
        if (resource == null || resource.length() == 0)
            session = activeSession;
        else
            session = (StreamEndPoint) resources.get(resource);

        return session;
    }

    /**
     * Check for the existence of session for the user
     * 
     * @param resource the resource to match against
     */
    public boolean hasSession(String resource) {
        // Unlike getSession, an empty resource here means no match rather than the active session.
        if (resource == null || resource.length() == 0)
            return false;
        return (StreamEndPoint) resources.get(resource) != null;
    }

    /**
     * Sends a packet using direct transaction and no worker thread
     */
    public int send(Packet packet) throws StreamException {
        return send(packet, (BaseUser) null, (MonitorTransaction) null);
    }

    /**
     * Sends a packet using direct transaction and no worker thread
     */
    public int send(Packet packet, BaseUser sender) throws StreamException {
        return send(packet, sender, (MonitorTransaction) null);
    }

    /**
     * Sends a packet
     * 
     * @param transaction a monitor transaction. May be null. Routes
     * to session if available (or appropriate session)
     */
    public int send(Packet packet, MonitorTransaction transaction)
            throws StreamException {
        return send(packet, (BaseUser) null, transaction);
    }

    /**
     * Sends a packet. Responsible for a final detach of the packet.
     * 
     * @param packet Packet to send to the user
     * @param sender User sending the packet, if null, then the server
     * @param transaction an existing transaction instance to be stopped after
     * the packet is sent. May be null.
     */
    public int send(Packet packet, BaseUser sender, MonitorTransaction transaction)
            throws StreamException {
        return send(packet, sender, transaction, (Worker) null);
    }

    /**
     * Sends a packet
     * 
     * @param packet Packet to send to the user
     * @param sender User sending the packet, if null, then the server
     * @param transaction an existing transaction instance to be stopped after
     * the packet is sent. May be null.
     * @param w Worker thread responsible for final detach of the packet
     */
    public int send(Packet packet, BaseUser sender,
            MonitorTransaction transaction, Worker w) throws StreamException {
        StreamEndPoint s = null;
        String resource = null;
        boolean worthlessIfStale;
        AMPRule rule = null;
        AMPRule.Action defaultAction;
        AMPRule.Disposition disposition;

        if (packet.getTo() != null)
            resource = packet.getTo().getResource();

        // Check if the user has the right resource
        if (resource != null && resource.length() > 0)
            s = getSession(resource);

        // If no session holds the requested resource, the active session is used. If that session
        // is not available, the user is probed and the packet counts as undeliverable.
        if (s == null) {
            s = getSession();
            if (s != null && !s.isAvailable()) {
                /**
                 * * If an available session was not found, then try to probe
                 * the user * that there are still sessions we can send the
                 * message to
                 */
                probe();
                s = null;
            }
        }

        try {
            // Check whether The sender has the right to send to a different
            // domain.
            if (false == checkSender(sender)) {
                Log.info("[Send] Not allowed to send to another domain");
                if (transaction != null)
                    transaction.stop(2);
                return 0;
            }
        } catch (Exception ignore) {
        }

        // Evaluate any <amp/> rules that might have been supplied
        // as part of packet delivery
        AMPRule.ResourceMatcher resourceMatcher = null;
        AMPExtension amp = (AMPExtension) packet.getExtension("http://jabber.org/protocol/amp");
        Packet.Type pType = packet.getType();
        // available
        if (s != null
                && (s.isAvailable() || (packet instanceof InfoQuery && (InfoQuery.RESULT
                        .equals(pType) || Packet.ERROR.equals(pType))))) {
            // evaluate(packet, delivered, resource matcher, message type)
            // resourceMatcher is null because when endpoint is available it is
            // guaranteed
            // that a resource is selected (and packet.getTo != null)
            AMPRule ret = null;
            if (amp != null) {
                ret = amp.evaluate((Message) packet, AMPRule.DIRECT, s.getJID()
                        .getResource(), null);
                if (Log.dbgon()) {
                    Log.debug("[Send] amp eval --> " + ret);
                }
            }
            // ret is null when there is no AMP extension or no rule matched. deliver treats a null
            // action as plain delivery.
            return deliver(packet, sender, s, transaction, w, amp, ret, (ret != null) ? ret.getAction() : null);
        }
        /**
         * * No sessions found
         */

        /**
         * * Check whether the presence is of a type that is worthless if the
         * user was * offline. Otherwise, it should be stored in case the user
         * comes online * later.
         */
        worthlessIfStale = true;
        if (packet instanceof Presence) {
            if (pType != null
                    && (Presence.SUBSCRIBE.equals(pType)
                            || Presence.SUBSCRIBED.equals(pType)
                            || Presence.UNSUBSCRIBE.equals(pType) || Presence.UNSUBSCRIBED
                            .equals(pType)))
                worthlessIfStale = false;
        }

        /**
         * * Store messages other than chat, groupchat, IBB or MUC user
         * messages
         */
        if (packet instanceof Message) {
            if (!Message.CHAT.equals(pType)
                    && !Message.GROUPCHAT.equals(pType)
                    && packet.getExtension("http://jabber.org/protocol/ibb") == null
                    && packet.getExtension("http://jabber.org/protocol/muc#user") == null)
                worthlessIfStale = false;
        }

        if (!worthlessIfStale) {
            defaultAction = AMPRule.DEFER;
            disposition = AMPRule.STORED;
        } else {
            defaultAction = AMPRule.DROP;
            disposition = AMPRule.NONE;
        }

        // evaluate(packet, delivered, resource matcher, message type)
        if (amp != null)
            rule = amp.evaluate(packet, disposition, null, null);

        // A matching AMP rule overrides the default action chosen above.
        if (rule != null)
            return deliver(packet, sender, null, transaction, w, amp, rule,
                    rule.getAction());
        return deliver(packet, sender, null, transaction, w, amp, null, defaultAction);
    }

    /**
     * Delivers a packet based on an action
     * 
     * @param packet Packet to be delivered
     * @param sender sending user
     * @param s target session, or null if no session is available
     * @param transaction monitor transaction
     * @param w worker
     * @param amp optional AMP extension
     * @param rule an AMP rule that defines the computed action
     * @param action the action to apply
     */
    private int deliver(Packet packet, BaseUser sender, StreamEndPoint s,
            MonitorTransaction transaction, Worker w, AMPExtension amp,
            AMPRule rule, AMPRule.Action action) {
        int status = 0;

        // Deliver the packet
        // Evaluate the amp rule and deliver the packet accordingly.
        if (action == null || AMPRule.NOTIFY.equals(action)) {
            if (s == null) {
                // Get the sender BaseUser object if not present
                if (sender == null) {
                    try {
                        sender = RealmManager.getUser(AbstractHandler.bareJID(
                                packet.getFrom()).toString());
                    } catch (Exception ioe) {
                        Log.printStackTrace(ioe);
                    }
                }
                // Cleanup the Amp packet extension
                if (rule != null)
                    rule.detach();
                status = forward(packet, sender);
            } else {
                // The AMP extension is removed before direct delivery, so the recipient never sees
                // it.
                if (amp != null)
                    amp.detach();
                packet.setTo(s.getJID());
                // Ensure the packet carries a dup factory of the session so
                // it is available to copy data into
                s.send(s.duplicate(packet, null), transaction, w);
                transaction = null;
                // Delivery status: 3 means a remote endpoint, 5 means a gatewayed endpoint of a
                // user that is not a LocalUser, and 1 means any other session.
                if (s instanceof RemoteEndPoint)
                    status = 3;
                else if ((s instanceof GatewayedEndPoint)
                        && !(s.getUser() instanceof LocalUser))
                    status = 5;
                else
                    status = 1;
            }
        }
        // Alert or error: the packet is not delivered
        else if (AMPRule.ALERT.equals(action) || AMPRule.ERROR.equals(action)) {
            status = 0;
        } else if (AMPRule.DEFER.equals(action)) {
            // Get the sender BaseUser object if not present
            if (sender == null) {
                try {
                    sender = RealmManager.getUser(AbstractHandler.bareJID(
                            packet.getFrom()).toString());
                } catch (Exception ioe) {
                    Log.printStackTrace(ioe);
                }
            }
            // Cleanup the Amp packet extension
            if (rule != null)
                rule.detach();
            status = forward(packet, sender);
        }
        // Drop the packet
        else if (AMPRule.DROP.equals(action)) {
            status = 0;
        }
        if (transaction != null) {
            // Stops the transaction according to the status
            if (status != 0) {
                transaction.stop(2);
            } else {
                transaction.stop(0);
            }
        }
        // The applied action's code goes in bits 8 and up, above the delivery status in the low
        // byte. For example, status 1 with an action code of 2 gives 1 | (2 << 8) = 513.
        if (action != null) {
            // Append the applied action to the status.
            status |= (action.getCode() << 8);
        }
        // Add the amp response to the packet.
        if (rule != null && amp != null) {
            // The AMP response is built with the recipient session's data factory, falling back to
            // the sender's active session and then to a fresh factory.
            if (s == null && sender != null) {
                s = sender.getSession();
            }
            StreamDataFactory sdf = (s != null) ? s
                    .getDataFactory() : JSOImplementation.getInstance()
                    .createDataFactory();
            AMPUtilities.initResponse(sdf, packet, rule, null);
        }
        return status;
    }

    /**
     * This hook does nothing here.
     */
    void probe() {
    }

    /**
     * The default forward only logs, and its 0 means not delivered.
     */
    int forward(Packet p, BaseUser sender) {
        if (Log.dbgon())
            Log.debug("User[" + getUID() + "] failed to deliver: " + p);
        return 0;
    }

    /**
     * Sends a packet to all available sessions
     */
    public void broadcast(Packet packet) {
        broadcast(packet, null, null);
    }

    /**
     * Sends a packet to all available sessions
     */
    public void broadcast(Packet packet, BaseUser sender) {
        broadcast(packet, null, sender);
    }

    /**
     * Sends a packet to all available sessions except one
     */
    public void broadcast(Packet packet, StreamEndPoint except) {
        broadcast(packet, except, null);
    }

    /**
     * Sends a packet to all available sessions except one
     */
    public void broadcast(Packet packet, StreamEndPoint except, BaseUser sender) {
        broadcast(packet, except, sender, false);
    }

    /**
     * Sends a packet to all available sessions except one
     */
    public void broadcast(Packet packet, StreamEndPoint except,
            BaseUser sender, boolean noPeers) {
        boolean sent = false;
        if (sender != null) {
            try {
                // Check whether The sender has the right to send to a different
                // domain.
                if (false == checkSender(sender)) {
                    Log
                            .info("[Broadcast] Not allowed to broadcast to another domain");
                    return;
                }
            } catch (Exception ignore) {
            }
        }
        Iterator sessions = availableSessionsIterator();
        while (sessions.hasNext()) {
            StreamEndPoint session = (StreamEndPoint) sessions.next();
            // The excluded session is skipped, and so are peers when noPeers is set. The packet's
            // to is overwritten for each recipient.
            if (!session.equals(except)
                    && !(noPeers && (session instanceof PeerEndPoint))) {
                packet.setTo(session.getJID());
                session.send(session.duplicate(packet, null));
            }
            // This flag is set for every available session, including the excluded one and skipped
            // peers. So probe runs only when the user has no available session at all.
            sent = true;
        }
        if (!sent)
            probe();
    }

    public Presence getPresence() {
        if (activeSession != null) {
            return activeSession.getPresence();
        }
        return null;
    }

    /**
     * Walks through the list of latent subscriptions and generates presence for
     * the user
     */
    void reloadLatentListeners(StreamEndPoint session) {
        PrivacyList pl = session.getActivePrivacyList();
        Presence p = session.getPresenceCopy();

        if (Log.dbgon()) {
            Log.debug("User[" + getUID() + "] ReloadLatentListener new pl =  "
                    + pl);
        }

        List subscriptions = null;
        // The subscriptions are cloned under the lock so notifying listeners does not hold this
        // monitor.
        synchronized (this) {
            subscriptions = (List) _latentSubscriptions.clone();
        }

        Iterator i = subscriptions.iterator();
        while (i.hasNext()) {
            EndPointListener epl = (EndPointListener) i.next();

            addListenerAndNotify(session, epl);
        }
    }

    /**
     * @return true if packet went out
     */
    boolean addListenerAndNotify(StreamEndPoint session,
            EndPointListener epl) {
        // Peer listeners are never sent presence by this path.
        if (epl instanceof PeerEndPoint) {
            return false;
        }

        boolean sent = false;
        // Session should not dup itself and should not add a duplicate.
        if (!session.equals(epl) && session.addListener(epl)) {
            Packet p = session.getPresence();
            // With no presence or an unavailable one, the listener stays attached but nothing is
            // sent.
            if (p == null || Presence.UNAVAILABLE.equals(p.getType())) {
                return false;
            }

            // Ensure it carries the from
            if (null == p.getFrom())
                p.setFrom(session.getJID());

            // Ensure the from is the node@domain/resource of the user
            p = epl.duplicate(p, session);
            p.setTo(epl.getJID());

            // Add the capabilities of the end-point
            StreamElement caps = session
                    .getCapabilities();
            if (caps != null)
                p.add(caps);

            epl.send(p);

            // Send all published events
            session.notifyPublishedEvents(epl);

            sent = true;
        }
        return sent;
    }

    /**
     * Sends unavailable presence to "epl".
     * 
     * @param session
     * @param epl
     * @return true - if an unavailable packet was sent.
     */
    boolean removeListenerAndNotify(StreamEndPoint session,
            EndPointListener epl) {
        if (epl instanceof PeerEndPoint) {
            return false;
        }

        // Only notify available listeners that are not the session itself
        boolean sent = false;
        // Unavailable presence goes out only if the listener was attached, is available, and is
        // not the same full JID as the session. A missing JID on either side still sends.
        if (session.removeListener(epl)
                && epl.isAvailable()
                && ((null == session.getBareJID() || (null == epl.getJID())) || (!session
                        .getJID().equals(epl.getJID())))) {
            Packet presence = session.getUnavailablePresence();
            presence.setTo(epl.getJID());
            epl.send(presence);
            sent = true;
        }
        return sent;
    }

    /**
     * Return the remote server this object belongs to. By default return null.
     */
    public S2SSession getServer() {
        return null;
    }

    /**
     * A stream filter for inbound packets. Accepts packets arriving on the
     * stream of one of the peer endpoints subscribed to this user.
     * 
     * @return True if the packet came in on a peer listener's stream.
     */
    public synchronized boolean accept(Packet packet, Stream stream) {
        Iterator i = _peerSubscriptions.iterator();

        while (i.hasNext()) {
            PeerEndPoint pep = (PeerEndPoint) i.next();

            // Streams are compared by identity.
            if (stream == pep.getStream()) {
                if (Log.dbgon()) {
                    Log.debug("User[" + getUID()
                            + "] matching peer listener =  " + pep.getJID());
                }

                return true;
            }
        }
        return false;
    }

    static Class presenceClass;
    static Class baseUserClass;

    /**
     * The checked ClassNotFoundException becomes a NoClassDefFoundError that keeps the cause, so
     * callers need not handle it.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException notFound) {
            throw (NoClassDefFoundError) new NoClassDefFoundError()
                    .initCause(notFound);
        }
    }
}
