package com.meltatra.im.server;

import com.meltatra.im.server.util.SafeIterationHashMap;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimerTask;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;

/**
 * The EndPoint class encapsulates a JID (Jabber ID) and a collection of EndPointListeners that are
 * to be notified when a message is available for the EndPoint.
 */
public class EndPoint
{
    /**
     * Listeners keyed by JID, or, with socket triage, maps of listeners keyed by socket.
     */
    private HashMap _listeners =  new HashMap();

    /**
     * Set only when the SocketTriage property parses; the unconnected Socket is a sentinel key in
     * _listeners, so any non-null key means a real socket.
     */
    private static Socket _defaultSocket = null;

    /**
     * statistics
     */    
    private static volatile int _statsCntListeners = 0;

    /**
     * Both are fixed once by the static initializer: a non-integer SocketTriage value leaves
     * triage off, and without the property the threshold stays -1.
     */
    private static boolean _useSocketTriage = false;
    private static int _socketTriageThreshold = -1;

    /**
     * This EndPoint's JID
     */
    JID _jid;

    /**
     * We often need to compare incoming presence with roster entries.
     * To do the comparison, stripping the resource and creating a new JID is
     * expensive, so we cache it here.
     */
    JID _bareJID;

    /**
     * Count of registered listeners on this instance, raised in addListener and lowered on every
     * removal path; notify compares it with the triage threshold.
     */
    private int _nListeners = 0;

    /**
     * Construct an EndPoint with the specified JID.
     *
     * @param jid the JID for the EndPoint.
     */
    public EndPoint(JID jid) {
        // Called before the triage setup so _bareJID is ready as soon as the object exists.
        setJID(jid);

        if (Log.dbgon())
            Log.debug("EndPoint[" + _jid + " [" + this.hashCode() + "]] created");

        if (_useSocketTriage) {
            // reserved entry for listeners without a socket of their own
            _listeners.put(_defaultSocket, new HashMap());
        }
    }

    /**
     * Leaves _jid and _bareJID null; equals then falls back to identity for this instance.
     */
    public EndPoint() {
        if (_useSocketTriage) {
            _listeners.put(_defaultSocket, new HashMap());
        }
    }

    /**
     * Construct an EndPoint with the specified JID as a `String'
     *
     * @param jid the JID as a `String' for the EndPoint
     */
    public EndPoint(String jid) {
        this(new JID(jid));
    }

    public void notify(Packet packet) throws StreamException {
        notify(packet, null, _jid, null);
    }

    /**
     * Checks if a listener is available and whether it should be notified at all.
     * Unavailable listeners are removed through the iterator.
     */
    private boolean checkListener(EndPointListener s, Object sender, Iterator iter,
                                  NotifyFilter[] filter)
    {
        // The removal goes through the caller's iterator, so the map is changed while it is being
        // walked without a ConcurrentModificationException.
        if (!s.isAvailable()) {
            iter.remove();
            // Both counters must fall together with the removal, or removeAllListeners would later
            // subtract a stale _nListeners from the global count.
            _statsCntListeners--;
            _nListeners--;
            if (Log.dbgon())
                Log.debug("EndPoint[" + _jid +
                          " [" + this.hashCode() +
                          "]] removed unavailable listener: " + s.getJID() +
                          " STAT:numEndPointListener=" + _statsCntListeners);
            return false;
        }

        // A null filter array accepts every listener; one rejecting filter is enough to skip a
        // listener.
        if (filter != null) {
            for (int i = 0; i < filter.length; i++)
                if (!filter[i].accept(sender, s))
                    return false;
        }

        return true;
    }

    /**
     * Notify all Endpoint listeners of a new Packet for this EndPoint.
     *
     * @param packet the Packet to send
     * @param sender an Object that represents the source of this message.
     * @param from the JID the packet is sent from
     * @exception StreamException if something bad happens on this StreamElement
     */
    public void notify(Packet packet, Object sender, JID from) throws StreamException
    {
        notify(packet, sender, from, null);
    }

    /**
     * Notify all Endpoint listeners of a new Packet for this EndPoint.
     *
     * @param packet the Packet to send
     * @param sender an Object that represents the source of this message.
     * @param from the JID the packet is sent from
     * @param filter an array of notification filter; if not<B>all</B> filters return true,
     *               the packet would not be delivered
     * @exception StreamException if something bad happens on this StreamElement
     */
    public synchronized void notify(final Packet packet,
                                    final Object sender,
                                    final JID from,
                                    final NotifyFilter[] filter) throws StreamException
    {
        StreamElement element = null;

        // classify the packet: IBB open, other IBB, or Sun attachment
        boolean ibbOpen = false;
        boolean ibbOther = false;
        boolean sunAttach = false;

        // The order matters: an IBB open takes precedence over other IBB children, and presence is
        // never treated as IBB. The first matching test also sets element for the handler below.
        if (packet instanceof InfoQuery &&
            (element = packet.getFirstElement("open", "http://jabber.org/protocol/ibb")) != null) {
            ibbOpen = true;
        } else if (!(packet instanceof Presence) &&
                   (element = packet.getFirstElement(null, "http://jabber.org/protocol/ibb")) != null) {
            ibbOther = true;
        } else if (packet instanceof Message &&
                   (element = packet.getFirstElement(IBBHandler.SUN_ATTACH_NAME)) != null) {
            sunAttach = true;
        }

        if (_useSocketTriage) {
            // Example: with SocketTriage=3 and 2 listeners, the threshold is larger, so every
            // socket map is notified in this thread; with 3 or more, per-socket maps go to worker
            // threads.
            boolean tooFewListeners = (_socketTriageThreshold > _nListeners);
            Iterator i = _listeners.entrySet().iterator();

            while (i.hasNext()) {
                Map.Entry ent = (Map.Entry) i.next();
                final Map map = (Map) ent.getValue();
                
                // IBB, attachments, the default socket and small listener counts
                // are notified in this thread
                if (ent.getKey() == _defaultSocket || ibbOpen || ibbOther || sunAttach || tooFewListeners) {
                    Iterator iter = map.values().iterator();

                    if (sunAttach) {
                        notifySunAttachPacket(packet, sender, from, element, iter, filter);
                    } else if (ibbOpen) {
                        notifyIBBOpen(packet, sender, from, element, iter, filter);
                    } else if (ibbOther) {
                        // this must be sequential
                        notifyIBBPacket(packet, sender, from, element, iter, filter);
                    } else {
                        notifyAsynchronously(packet, sender, from, iter, filter);
                    }
                } else {
                    // the listeners of each socket are notified on a worker thread
                    ThreadPoolManager.getWorker().addRunnable(
                        new Runnable() {
                                public void run() {
                                    // The cast holds because addListener creates a
                                    // SafeIterationHashMap for every real socket, and only the
                                    // default socket uses a plain HashMap.
                                    notifySynchronously(packet, sender, from, 
                                                           (SafeIterationHashMap)map, filter);
                                }
                        });
                }
            }
        } else {
            // Without triage, _listeners maps a JID straight to a listener.
            Iterator iter = _listeners.values().iterator();

            if (sunAttach) {
                notifySunAttachPacket(packet, sender, from, element, iter, filter);
            } else if (ibbOpen) {
                notifyIBBOpen(packet, sender, from, element, iter, filter);
            } else if (ibbOther) {
                notifyIBBPacket(packet, sender, from, element, iter, filter);
            } else {
                notifyAsynchronously(packet, sender, from, iter, filter);
            }
        }
    }

    private void notifyAsynchronously(Packet packet,
                                      Object sender,
                                      JID from,
                                      Iterator iterator,
                                      NotifyFilter[] filter) {
        if (Log.dbgon())
            Log.debug("EndPoint[" + _jid + "] notify " + _nListeners +
                      " listener(s): " + packet);

        // foreach EndPointListener on EndPoint
        for(; iterator.hasNext();) {
            EndPointListener s = (EndPointListener) iterator.next();

            if (!checkListener(s, sender, iterator, filter))
                continue;

            if (Log.dbgon())
                Log.debug("EndPoint[" + _jid + " [" + this.hashCode() + "]] notifying " +
                          s.getJID() + " instance of " + s.getClass());

            // let the listener produce its own copy of the packet; null means skip it
            Packet p = s.seal(packet);
            if (p == null) continue;
            // An existing ID is kept; a new one is given only when the sealed copy has none.
            if (p.getID() == null)
                p.setID(NMS.getUniqueID());
            p.setTo(s.getJID());
            p.setFrom(from);

            s.send(p);

            if (Log.dbgon())
                Log.debug("EndPoint[" + _jid + " [" + this.hashCode() + "]] notified " +
                          s.getJID());
        }
    }

    /**
     * Sends one sealed packet to all listeners of a single socket, in this thread.
     */
    private void notifySynchronously(Packet packet,
                                     Object sender,
                                     JID from,
                                     SafeIterationHashMap map,
                                     NotifyFilter[] filter) {

        if (Log.dbgon())
            Log.debug("EndPoint[" + _jid + "] notify " + _nListeners +
                        " listener(s): " + packet);

        // The lock is taken before iterating and released at the end of the loop, and also on
        // the early returns.
        Object lock = map.getIterationLock();
        Iterator iterator = map.values().iterator();
        if (!iterator.hasNext()) {
            map.releaseIterationLock(lock);
            return;
        }

        // Every listener here shares one socket, so the first listener seals one copy and that
        // copy is reused for all of them, with only the to-address changed each time.
        StreamEndPoint s = (StreamEndPoint) iterator.next();
        // now that we know there is someone to notify, let's clone it
        Packet p = s.seal(packet);
        while (p == null) {
            if (!iterator.hasNext()) {
                map.releaseIterationLock(lock);
                return;
            }
            s = (StreamEndPoint) iterator.next();
            p = s.seal(packet);
        }

        // A listener whose seal returns null is skipped, and the next one seals the copy.
        if (p.getID() == null)
            p.setID(NMS.getUniqueID());
        p.setFrom(from);

        while (true) {
            if (checkListener(s, sender, iterator, filter)) {
                if (Log.dbgon())
                    Log.debug("EndPoint[" + _jid + " [" + this.hashCode() + "]] notifying " +
                              s.getJID() + " instance of " + s.getClass());

                p.setTo(s.getJID());

                try {
                    // A failure for one listener is logged and the loop moves on, so one bad send
                    // does not stop delivery to the rest of the socket.
                    s.sendNow(p);

                    if (Log.dbgon())
                        Log.debug("EndPoint[" + _jid + " [" + this.hashCode() + "]] notified " +
                                  s.getJID());
                } catch (Exception e) {
                    Log.printStackTrace(e);
                    Log.info("EndPoint[" + _jid + " [" + this.hashCode() + "]] failed to notify " +
                             s.getJID());
                }
            }

            if (!iterator.hasNext())
                break; // will release queue lock on the way out
            s = (StreamEndPoint) iterator.next();
        }

        map.releaseIterationLock(lock);
    }

    private void notifyIBBPacket(Packet packet,
                                 Object sender,
                                 JID from,
                                 StreamElement element,
                                 Iterator iterator,
                                 NotifyFilter[] filter)
    {
        // foreach EndPointListener on EndPoint
        for(; iterator.hasNext();) {
            EndPointListener s = (EndPointListener) iterator.next();

            if (!checkListener(s, sender, iterator, filter))
                continue;

            if (Log.dbgon())
                Log.debug("[EndPoint] process a IBB packet");

            // The packet is duplicated once per listener because each listener may change its
            // copy.
            s.processIBBPacket(s.duplicate(packet, sender), from, element);
        }
    }

    private void notifyIBBOpen(final Packet packet,
                               Object sender,
                               JID from,
                               StreamElement element,
                               Iterator iterator,
                               NotifyFilter[] filter)
    {
        // The stream's sid becomes the packet ID of every copy and the key used by the delayed
        // cleanup.
        final String sid = element.getAttributeValue("sid");
        final List cleanupList = new ArrayList();

        // foreach EndPointListener on EndPoint
        for(; iterator.hasNext();) {
            EndPointListener s = (EndPointListener) iterator.next();

            if (!checkListener(s, sender, iterator, filter))
                continue;

            if (Log.dbgon())
                Log.debug("EndPoint[" + _jid + " [" + this.hashCode() + "]] notifying " +
                          s.getJID() + " instance of " + s.getClass());

            Packet p = s.duplicate(packet, sender);
            if (p == null) continue;
            if (Log.dbgon())
                Log.debug("EndPoint[" + _jid + "] IBB open " + s.getJID());
            // The IBB stream is registered before the open packet is sent, so data that follows
            // the open finds the stream.
            s.processIBBOpenPacket(from, sid);
            p.setID(sid);
            // The cleanup casts every entry to StreamEndPoint, so this list must only ever hold
            // StreamEndPoint listeners.
            cleanupList.add(s);

            p.setTo(s.getJID());
            p.setFrom(from);

            s.send(p);

            if (Log.dbgon())
                Log.debug("EndPoint[" + _jid + " [" + this.hashCode() + "]] notified " +
                          s.getJID());
        }

        class CleanupThread extends TimerTask
        {
            List list;
            String id;

            public CleanupThread(List l, String s) {
                list = l;
                id = s;
            }

            public void run() {
                if (Log.dbgon())
                    Log.debug("[EndPoint] Invoking the clean up of IBB streams.");
                for (Iterator itr = list.iterator(); itr.hasNext();)
                    ((StreamEndPoint)itr.next()).removeIBBStream(id);
            }
        }

        // cleanup any left-over ibb streams after 10 seconds.
        ThreadPoolManager.schedule(new CleanupThread(cleanupList, sid), 10000L);
    }

    /**
     * Passes a Sun attachment packet to each listener, with the last sid of the
     * element's comma-separated sid list.
     */
    private void notifySunAttachPacket(Packet packet,
                                       Object sender,
                                       JID from,
                                       StreamElement element,
                                       Iterator iterator,
                                       NotifyFilter[] filter)
    {
        String sid = null;

        // Only the last token is kept. Example: "a,b,c" gives sid "c"; empty text leaves sid null.
        String sid_list = element.normalizeTrimText();
        StringTokenizer st = new StringTokenizer (sid_list, ",");
        while (st.hasMoreTokens()) {
            sid = st.nextToken();
        }

        // foreach EndPointListener on EndPoint
        for(; iterator.hasNext();) {
            EndPointListener s = (EndPointListener) iterator.next();

            if (!checkListener(s, sender, iterator, filter))
                continue;

            if (Log.dbgon())
                Log.debug("[EndPoint] process a sun attachment packet");

            s.processSunAttachPacket(s.duplicate(packet, sender), from, sid);
        }
    }

    /**
     * Notify all Endpoint listeners, with this EndPoint's JID as the sender address
     * @param packet the Packet to send
     * @param sender an Object that represents the source of this message.
     *
     * @exception StreamException if something bad happens on this StreamElement
     */
    public void notify(Packet packet, Object sender) throws StreamException
    {
        notify(packet, sender, _jid, null);
    }

    /**
     * Return this EndPoint's JID
     *
     * @return this EndPoint's JID
     */
    public JID getJID() {
        return _jid;
    }

    /**
     * Return this EndPoint's JID without resource
     */
    public JID getBareJID() {
        return _bareJID;
    }

    public void setJID(JID jid) {
        _jid = jid;
        if (jid != null)
            _bareJID = jid.hasResource() ? jid.toBareJID() : jid;
        else
            _bareJID = null;
    }


    /**
     * Add an EndPointListener for this EndPoint
     *
     * @param l an EndPointListener
     */
    public boolean addListener(EndPointListener l) {
        boolean reallyAdded = true;

        if (Log.dbgon())
            Log.debug("EndPoint[" + _jid + " [" + this.hashCode() + "]] addListener: " +
                      l.getJID());
        
        synchronized (this) {
            EndPointListener oldl = getListener(l.getJID());

            // A stale entry with the same JID that is no longer available gets replaced, but
            // reallyAdded stays true even though the map size does not grow.
            if (oldl != null) {
                // check if listener is already present
                if (oldl == l || oldl.isAvailable()) {
                      Log.info("EndPoint[" + _jid + "] Listener already present: " + l.getJID());
                      reallyAdded = false;
                }
            }
            else {
                // A registered listener is no longer a stranger, so it will not get the extra copy
                // from removeStrangers.
                _strangers.remove(l);
            }

            if (l != oldl) {
                if (_useSocketTriage) {
                    Map listeners = null;
                    if (l instanceof StreamEndPoint) {
                        Object socket = ((StreamEndPoint)l).getSocket();
                        if (socket != null) {
                            listeners = (Map) _listeners.get(socket);
                            if (listeners == null) {
                                // proactively assume more than one listener per socket
                                listeners = new SafeIterationHashMap();
                                _listeners.put(socket, listeners);
                            }
                        } else {
                            listeners = (Map)_listeners.get(_defaultSocket);
                        }
                    } else {
                        listeners = (Map)_listeners.get(_defaultSocket);
                    }
                    // A map is only created for real sockets; the default entry is put in by the
                    // constructors, so it must exist before any listener is added here.
                    listeners.put(l.getJID(), l);
                } else {
                    _listeners.put(l.getJID(), l);
                }
            }
        }

        if (reallyAdded) {
            _statsCntListeners++;

            _nListeners++;

            if (Log.dbgon())
                Log.debug("EndPoint[" + _jid + " [" + this.hashCode() + "]] added listener: " +
                          l.getJID() +
                          " STAT:NumEndPointListener=" + _statsCntListeners);
        }

        return reallyAdded;
    }

    public boolean hasListener() {
        if (_useSocketTriage) {
            int size = 0;
            Map listeners = null;
            Iterator i = _listeners.values().iterator();
            while (i.hasNext()) {
                if (!((Map)i.next()).isEmpty()) {
                    return true;
                }
            }
            return false;
        } else {
            return !_listeners.isEmpty();
        }
    }

    public boolean removeListener(EndPointListener l) {
        Object o = null;

        synchronized(this) {
            if (_useSocketTriage) {
                Object socket = null;
                Map listeners = null;
                if (l instanceof StreamEndPoint) {
                    socket = ((StreamEndPoint)l).getSocket();
                    if (socket != null) {
                        listeners = (Map)_listeners.get(socket);
                    }
                }
                if (listeners == null)
                    listeners = (Map)_listeners.get(_defaultSocket);

                if (listeners != null) {
                    o = listeners.remove(l.getJID());
                    // A socket's map is dropped once it is empty, but the default entry is always
                    // kept because its socket is null here.
                    if ((listeners.size() == 0) && (socket != null)) {
                        _listeners.remove(socket);
                    }
                }
            } else {
                o = _listeners.remove(l.getJID());
            }
        }

        if (o != null) {
            _statsCntListeners--;
            _nListeners--;

            if (Log.dbgon())
                Log.debug("EndPoint[" + _jid + " [" + this.hashCode() +
                          "]] removed listener: " + l.getJID() +
                          " STAT:numEndPointListener=" + _statsCntListeners);
        }

        return o != null;
    }

    /**
     * Remove all EndPointListeners for this EndPoint
     */
    public synchronized void removeAllListeners() {
        // The global count is lowered by this instance's count before the maps are cleared,
        // keeping both counters in step.
        _statsCntListeners -= _nListeners;
        _nListeners = 0;
        if (Log.dbgon())
            Log.debug("EndPoint[" + _jid + " [" + this.hashCode() + "]] removed all listeners. " +
                      "STAT:numEndPointListener=" + _statsCntListeners);

        if (_useSocketTriage) {
            // reuse the one for default socket
            Map m = (Map)_listeners.get(_defaultSocket);
            // The default map is kept in place so later adds without a socket still find an entry.
            m.clear();
            _listeners.clear();
            _listeners.put(_defaultSocket, m);
        } else {
            _listeners.clear();
        }
    }


    /**
     * Return EndPointListener with the given JID
     */
    EndPointListener getListener(JID jid) {
        EndPointListener l = null;

        if (_useSocketTriage) {
            Map listeners = null;
            // l is still null at this point, so with triage on this branch never runs; the
            // socket maps are searched below instead.
            if (l instanceof StreamEndPoint) {
                Object socket = ((StreamEndPoint)l).getSocket();
                if (socket != null) {
                    listeners = (Map)_listeners.get(socket);
                } else {
                    listeners = (Map)_listeners.get(_defaultSocket);
                }
                if (listeners != null) {
                    l = (EndPointListener)listeners.get(jid);
                }
            }
            Iterator i = _listeners.values().iterator();
            while (l == null && i.hasNext())
                l = (EndPointListener) ((Map) i.next()).get(jid);
        } else {
            l = (EndPointListener) _listeners.get(jid);
        }

        return l;
    }

    /**
     * The following assume that EndPoints are Jabber users
     */

    /**
     * The local (that is, the name portion of their Jabber address) username of this EndPoint
     *
     * @return the local (that is, the name portion of their Jabber address) username of this
     *         EndPoint
     */
    public String getName() {
        return getJID().getNode();
    }

    /**
     * The local (that is, the name portion of their Jabber address) username of this EndPoint
     * plus the '@'-sign plus their domain (everything in the Jabber address not in the resource)
     *
     * @return the local (that is, the name portion of their Jabber address) username of this
     *         EndPoint plus the '@'-sign plus their domain (everything in the Jabber address not
     *         in the resource)
     */
    public String getFQName() {
        return getJID().toBareJID().toString();
    }

    /**
     * The uniqueID for this EndPoint is the full JID of the EndPoint
     *
     * @return the uniqueID for this EndPoint is the full JID of the EndPoint
     */
    public String getUID() {
        return getJID().toString();
    }

    public boolean equals(Object o) {
        if (o == null || !(o instanceof EndPoint))
            return false;
        EndPoint ep = (EndPoint) o;

        // JIDs decide equality when the other side has one; otherwise only the same instance is
        // equal.
        if (ep.getJID() != null)
            return ep.getJID().equals(_jid);
        else
            return ep == this;
    }

    public Packet duplicate(Packet packet, Object sender) {
        return (Packet) packet.copy();
    }


    //-------------------------------------------------------------------------------------//
    // Strangers are listeners that are not registered as listeners.  removeStrangers
    // sends each of them one copy of a packet and then forgets them all.
    //-------------------------------------------------------------------------------------//


    LinkedList _strangers = new LinkedList();

    public interface NotifyFilter {
        public boolean accept(Object senderOfPacket, EndPointListener recipient);
    };

    static {
        // Read once when the class loads, so changing the property later has no effect.
        String s = System.getProperty("SocketTriage");
        if (s != null) {
            try {
                _socketTriageThreshold = Integer.parseInt(s);
                _useSocketTriage = true;
                _defaultSocket = new Socket();
            } catch (Exception e) { _useSocketTriage = false; }
        }
    }

    synchronized boolean addStranger(EndPointListener epl) {
        // A JID that already belongs to a registered listener, or a repeated stranger, is refused
        // and false is returned.
        if (getListener(epl.getJID()) == null && !_strangers.contains(epl)) {
            _strangers.add(epl);
            return true;
        } else {
            return false;
        }
    }

    synchronized void removeStranger(EndPointListener epl) {
        _strangers.remove(epl);
    }

    synchronized void removeStrangers(Packet packet) {
        for (Iterator i = _strangers.iterator(); i.hasNext();) {
            EndPointListener epl = (EndPointListener) i.next();
            Packet p = epl.duplicate(packet, null);
            // A null duplicate skips that stranger; the list is cleared afterwards either way.
            if (p == null) continue;
            p.setTo(epl.getJID());
            epl.send(p);
        }
        _strangers.clear();
    }

    public static NotifyFilter _NoRemoteNotifyFilter = new NotifyFilter() {
        public boolean accept(Object origin, EndPointListener el) {
            return !(el instanceof RemoteEndPoint);
        }
    };

    public static NotifyFilter _NoEchoNotifyFilter = new NotifyFilter() {
        public boolean accept(Object origin, EndPointListener el) {
            // With no known origin every listener is accepted; otherwise the sender does not get
            // its own packet back.
            return origin == null || !el.equals(origin);
        }
    };
}
