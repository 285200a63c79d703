/*
 * Represents one XMPP session bound to a byte channel: it builds result and error replies, checks
 * and fills in the addresses of inbound packets, and queues outbound packets so that worker
 * threads write them in order. Sends go through send(), which queues SendRunnable jobs, and those
 * jobs call sendNow() to write to the Stream and report byte counts to the monitor. The session
 * also keeps presence and entity-capabilities state, and it routes in-band bytestream packets
 * through the shared _iqRequests cache until the receiver accepts the stream. Group chats,
 * subscribed users and personal-event notifications are tracked per session, and close() tears all
 * of these down once the user is detached.
 */
package com.meltatra.im.server;

import com.meltatra.im.server.util.LRUCache;
import com.meltatra.im.server.util.LazyDate;
import com.sun.im.provider.SessionHandle;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.JSOImplementation;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.SerializedNodes;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamAttribute;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamError;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.StreamNamespace;
import org.jabberstudio.jso.StreamNode;
import org.jabberstudio.jso.StreamText;
import org.jabberstudio.jso.io.DOMImporter;
import org.jabberstudio.jso.io.XMLExporter;
import org.jabberstudio.jso.io.XMLImporter;
import org.jabberstudio.jso.sasl.SASLAuthPacket;
import org.jabberstudio.jso.x.core.PrivacyList;
import org.jabberstudio.jso.x.disco.DiscoInfoQuery;
import org.jabberstudio.jso.x.disco.DiscoUtilities;
import org.netbeans.lib.collab.util.BufferedByteChannel;
import org.netbeans.lib.collab.util.Worker;
import org.w3c.dom.Element;

public class StreamEndPoint extends EndPoint implements EndPointListener {

    /**
     * One JSO implementation is shared by every session; the data factory and the XML importers
     * and exporters all come from it.
     */
    static JSOImplementation jso = JSOImplementation.getInstance();

    private Stream stream;

    private String domain;

    private static final boolean DEBUG = false;
    private static final boolean DEBUG_PACKET = false;

    /**
     * Default worker for outbound jobs; callers can pass a different Worker to send() to bypass
     * the ordered queue.
     */
    private Worker _worker = ThreadPoolManager.getWorker();
    /** Packets waiting for the default worker, in the order they were sent. */
    private final LinkedList _sendQueue = new LinkedList();
    /**
     * Each run takes the oldest queued SendRunnable, so packets go out in the order send() queued
     * them, whichever pool thread runs the job; the synchronized run() lets only one of these jobs
     * send at a time for this session.
     */
    private final Runnable _sendNext = new Runnable() {
        public synchronized void run() {
            Runnable r;
            synchronized (_sendQueue) {
                // One _sendNext job is added per queued packet array, so the queue is never empty
                // when a job runs.
                r = (Runnable) _sendQueue.removeFirst();
            }
            r.run();
        }
    };
    /**
     * Per-sid single-thread workers, created by getWorker(String) and stopped by disconnected().
     */
    private Hashtable _workers = new Hashtable();
    //monitoring -  connection
    protected MonitorConnection _MConnection = null;

    private SessionHandle sessionHandle;

    /**
     * Created lazily by export() once a stream exists, because it needs the stream's outbound
     * context.
     */
    private XMLExporter _Exporter = null;
    /**
     * Holds two kinds of pending entries: IBBStream records keyed by bytestream sid, and
     * capability node strings keyed by the id of the disco#info request that discoverCaps sent.
     */
    LRUCache _iqRequests = new LRUCache();

    /**
     * Last presence received from this session, set by updatePresence; it drives getPriority,
     * isAvailable and getPresenceCopy.
     */
    Presence _presence;
    PrivacyList _activePrivacyList = null;
    BaseUser user;
    private LinkedList _groupChats = new LinkedList();
    // concurrent bytestreams by sid
    Hashtable _byteStreams = new Hashtable();

    private LinkedList _subscribedUsers = new LinkedList();

    LinkedList _delayedResults = new LinkedList();
    private boolean _rosterRequested = false;
    /**
     * Millisecond time of the last write or keepalive; setLastActivity only moves it forward.
     */
    long lastActivity = LazyDate.getTime();
    long createTime = lastActivity;

    /**
     * Two space characters written straight to the channel by tickle() as a keepalive; whitespace
     * between stanzas does not disturb an XMPP stream.
     */
    private static byte[] tic = { ' ', ' ' };
    private ByteBuffer ticbb = ByteBuffer.wrap(tic);

    ByteChannel channel;
    boolean serverSession = false;
    Socket _socket = null;

    private String hostedDomainName = NMS.getName();
    private JID hostedDomainJid = NMS.getJID();

    /**
     * Caps element detached from the last presence; its node, ver and ext attributes form the keys
     * used with the caps resolver.
     */
    private StreamElement _capsElement;
    private static final String CAPS_NAMESPACE = "http://jabber.org/protocol/caps";
    private static final NSI NSI_CAPS = new NSI( "c", CAPS_NAMESPACE );
    /**
     * Last pubsub notification Message per personal-event node, replayed to listeners by
     * notifyPublishedEvents.
     */
    private Hashtable _personalEvents = new Hashtable();

    /**
     * Set the worker thread
     */
    void setWorker(Worker w) {
        _worker = w;
    }

    /**
     * Get the worker thread
     */
    Worker getWorker() {
        return _worker;
    }

    public StreamEndPoint() {
    }

    public StreamEndPoint(JID jid) {
        super(jid);
    }

    public StreamEndPoint(String jid) {
        super(jid);
    }

    public Stream getStream() {
        return stream;
    }

    public void setStream(Stream stream) {
        this.stream = stream;
    }

    public StreamDataFactory getDataFactory() {
        return jso.getDataFactory();
    }

    /**
     * Lazily creates one single-thread Worker per sid, so all jobs for one sid run in sequence;
     * the same Worker is returned until removeWorker or disconnected drops it.
     */
    public Worker getWorker(String sid) {
        Worker w = (Worker)_workers.get(sid);
        if (w == null) {
            w = new Worker(1);
            _workers.put(sid,w);
        }
        return w;
    }

    public Worker removeWorker(String sid) {
        return (Worker)_workers.remove(sid);
    }

    ////////////////////////////////////////////////////////////////////////////

    /**
     * Send an empty Result reply
     */
    protected void sendResult(Packet packet) {
        sendResult(packet, null, null, null, null, null);
    }

    /**
     * Send an empty Result reply
     */
    protected void sendResult(Packet packet, MonitorTransaction transaction) {
        sendResult(packet, null, null, null, transaction, null);
    }

    /**
     * Send Result reply
     */
    protected void sendResult(Packet packet, StreamElement meat) {
        sendResult(packet, meat, null, null , null, null);
    }

    /**
     * Send Result reply
     */
    protected void sendResult(Packet packet, StreamElement meat, MonitorTransaction transaction) {
        sendResult(packet, meat, null, null, transaction, null);
    }

    /**
     * Send Result reply
     */
    protected void sendResult(Packet packet, StreamElement meat, JID from, JID to) {
        sendResult(packet, meat, from, to, null, null);
    }


    /**
     * Send Result reply
     */
    protected void sendResult(Packet packet, StreamElement meat, JID from, JID to, MonitorTransaction transaction, Packet sendFirst) {
        // All sendResult overloads end here; the reply reuses the request's namespace and id so
        // the peer can match it to its request.
        try {
            Packet p = getDataFactory().createPacketNode(packet.getNSI());
            p.setID(packet.getID());
            p.setType(InfoQuery.RESULT);
            // Only remote and gatewayed sessions get the request's addresses swapped by default;
            // for other sessions a null from or to is left unset on the result.
            if (this instanceof RemoteEndPoint || this instanceof GatewayedEndPoint) {
                if (from == null)
                    from = packet.getTo();
                if (to == null)
                    to = packet.getFrom(); // reverse from/to, since we're generating a reply
            }
            p.setFrom(from);
            p.setTo(to);
            if (meat != null)
                p.add(meat);
            // When sendFirst is given, both packets go into one send job, so sendFirst is always
            // written just before the result.
            if (sendFirst != null) {
                Packet pa[] = new Packet[2];
                pa[0] = sendFirst;
                pa[1] = p;
                send(pa, transaction);
            } else 
                send(p, transaction);
        } catch (Exception e) {
            Log.printStackTrace(e);
            // Stops the transaction with 1 when the reply could not be built or queued; failures
            // during the actual write are handled in SendRunnable.
            if (transaction != null)
                transaction.stop(1);
        }
    }


    /**
     * Send a StreamError to the client
     */
    protected void sendStreamError(String errCond) {
        sendStreamError(errCond, null, null);
    }


    /**
     * Send a StreamError with text
     */
    protected void sendStreamError(String errCond, String text) {
        sendStreamError(errCond, text, null);
    }

    /**
     * Send a StreamError with embedded XML in the StreamError
     */
    protected void sendStreamError(String errCond, String text, String errElementText) {
        // Builds the error from the stream's own data factory; the optional element text goes
        // inside the condition element, while text sets the error's text.
        try {
            StreamError err = getStream().getDataFactory().createStreamError(errCond);
            if (errElementText != null)
                err.getFirstElement().addText(errElementText);
            if (text != null)
                err.setText(text);
            sendStreamError(err);
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
    }

    /**
     * The stream is closed whether or not the error was written, because close() runs after the
     * try block even when send threw.
     */
    protected void sendStreamError(StreamError err) {
        try {
            getStream().send(err);
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
        // returning from a stream error closes the stream too
        close();
    }

    protected void sendError(Packet packet, PacketError.Type type, String condition, String text) {
        sendError(packet, type, condition, text, null, null, null, null);
    }

    protected void sendError(Packet packet, PacketError pe) {
        sendError(packet, pe, null, null, null, null);
    }

    protected void sendError(Packet packet, PacketError.Type type, String condition, String text, MonitorTransaction transaction) {
        sendError(packet, type, condition, text, null, null, null, transaction);
    }

    protected void sendError(Packet packet, PacketError pe, MonitorTransaction transaction) {
        sendError(packet, pe, null, null, null, transaction);
    }


    protected void sendError(Packet packet, PacketError.Type type, String condition, String text, JID from, JID to, StreamElement meat) {
        sendError(packet, type, condition, text, from, to, meat, null);
    }

    protected void sendError(Packet packet, PacketError pe, JID from, JID to, StreamElement meat) {
        sendError(packet, pe, from, to, meat, null);
    }

    /**
     * Errors are sent for one of four reasons:
     *
     * 1. Malformed packets (mismatched from attributes, etc).  Generate error using the packet
     *    from value, and don't allow a meat object.  In other words, use the overload without
     *    the "from" or "to" or "meat" parameters.
     * 2. Generet errors (service-unavailable, etc) to describe a system-level failure (like
     *    an exception).  Generate the error using the packet "from" value, and include a
     *    generic statement describing the condition.  In other words, use the overload
     *    without the "from" or "to" or "meat" parameters.
     * 3. An inbound request packet generates an error (item-not-found, etc).  Generate the
     *    error using the packet "to" value, and include an appropriate statement describing
     *    the condition.  In other words, use the overload with the "from" and "to" parameters,
     *    but not the meat parameter.
     * 4. A Packet is original for the packet element being processed (such as a subscribe
     *    packet element), and the need to return an error using the packet "to" value and
     *    appropriate "description".  In this case, include the meat element in the generated
     *    packet, and set the packet "to" value based on the incoming packet "to" value.
     *
     */
    protected void sendError(Packet packet, PacketError.Type type, String condition, String text, JID from, JID to, StreamElement meat, MonitorTransaction transaction) {
        // Turns the type, condition and optional text into a PacketError, then uses the
        // PacketError overload to build and send the reply.
        PacketError pe = getDataFactory().createPacketError(type, condition);
        if (text != null)
            pe.setText(text);
        sendError(packet, pe, from, to, meat, transaction);
    }


    protected void sendError(Packet packet, PacketError pe, JID from, JID to, StreamElement meat, MonitorTransaction transaction) {
        // The error reply keeps the request's namespace and id; from and to are set only when
        // given, so the shorter overloads send an error with no addresses.
        Packet p = getDataFactory().createPacketNode(packet.getNSI());
        if (packet.getID() != null)
            p.setID(packet.getID());
        p.setType(Packet.ERROR);
        if (from != null)
            p.setFrom(from);
        if (to != null)
            p.setTo(to);        
        if (meat != null) {
            // For a Packet used as meat only a copy of its first child goes into the error, so the
            // original request stays unchanged; a non-packet element is added as is.
            if (meat instanceof Packet) {
                StreamElement child = meat.getFirstElement();
                if (child != null)
                    p.add( (StreamElement) child.copy());
            } else
                p.add(meat);
        }
        // The PacketError is added after any echoed content.
        p.add(pe);
        send(p);
        // The transaction is stopped once the error is queued, not when it is written.
        if (transaction != null)
              transaction.stop(2);
    }

    public void send(Packet p) {
        send(p, (MonitorTransaction) null);
    }

    public void send(Packet p,  MonitorTransaction transaction, Worker w) {
        Packet pa[] = new Packet[1];
        pa[0] = p;
        send(pa, transaction, w);
    }

    public void send(Packet p, MonitorTransaction transaction) {
        Packet pa[] = new Packet[1];
        pa[0] = p;
        send(pa, transaction);
    }

    public void send(Packet[] p) {
        send(p, (MonitorTransaction) null);
    }

    public void send(Packet[] p, MonitorTransaction transaction) {
	send(p, transaction, null);
    }

    /**
     * Every send overload ends here. The transaction is put on hold and resumed by SendRunnable on
     * the worker thread, and n is the value returned by addRunnable, used only for the debug log.
     */
    public void send(Packet[] p, MonitorTransaction transaction, Worker w) {
	if (transaction != null)
	    transaction.hold();
	int n;
	if (w == null) {
	    // the pool's threads may run two jobs at once: each job sends the oldest queued packets
	    synchronized (_sendQueue) {
	        // The queue is locked only for the add, so callers on many threads can queue packets
	        // while a worker is sending.
	        _sendQueue.addLast(new SendRunnable(p, transaction));
	    }
	    n = _worker.addRunnable(_sendNext);
	} else {
	    // With an explicit worker the packets skip _sendQueue, so their order relative to packets
	    // sent through the default worker is not kept.
	    n = w.addRunnable(new SendRunnable(p, transaction));
	}
        if (Log.dbgon()) {
	    Log.debug("Session[" + getJID() + "] sending in bg; " + n + " in queue");
        }
    }

    /**
     * Returns false when the URI is not declared on el, or when a non-empty prefix is given and
     * differs from the declared one; a null or empty prefix accepts any prefix for that URI.
     */
    public boolean checkNamespace(StreamElement el, String namespace, String prefix) {
        StreamNamespace sn = el.getNamespaceByURI(namespace);
        if (sn == null || (prefix != null && !prefix.equals("") && !sn.getPrefix().equals(prefix))) {
            return false;
        }
        return true;
    }

    /*
     * This method should only be called directly by "Sender" threads, but
     * it is assumed that those calling it have performed all synchronization
     * operations necessary to insure that *only* "Sender" threads are calling
     * this method.
     *
     * For non-"Sender" threads wishing to send a packet, send(Packet) should
     * be used.
     */
    boolean sendNow(Packet packet ) throws StreamException {
        // Returns false without writing when no stream has been set yet; write failures come out
        // as a StreamException for SendRunnable to handle.
        Stream stream = getStream();
        if (stream == null) {
            Log.error("Session[" + getJID() + "] cannot send - stream not opened. =" + stream);
            return false;
        }
        stream.send(packet);
        lastActivity = LazyDate.getDate().getTime();

	// Reports the bytes written since the last report, then resets the counter so that each
	// monitor update is a delta and not a running total.
	if( _MConnection !=null) {
	    if ( channel instanceof BufferedByteChannel ) {
		_MConnection.bytesWritten( ((BufferedByteChannel)channel).getWrittenCount() ) ;
		((BufferedByteChannel)channel).resetWrittenCount();
	    } else if ( channel instanceof MultiplexChannel ) {
		_MConnection.bytesWritten( ((MultiplexChannel)channel).getWrittenCount() ) ;
		((MultiplexChannel)channel).resetWrittenCount();
	    }
	}
        return true;
    }

    public SessionHandle getSessionHandle() {
        return sessionHandle;
    }

    public void setSessionHandle(SessionHandle sessionHandle) {
        this.sessionHandle = sessionHandle;
    }

    /**
     * Synchronized so that two threads cannot destroy the same handle; an exception from destroy
     * is only logged, and the handle is cleared either way.
     */
    protected synchronized void destroySessionHandle() {
        SessionHandle handle = getSessionHandle();
        if (null != handle) {
            try {
                handle.destroy();
            } catch (Exception ex) {
                if (Log.dbgon()) {
                    Log.printStackTrace("Exception destroying session handle", ex);
                }
            }
            setSessionHandle(null);
        }
    }

    /**
     * Returns false after it has already answered the sender, either with a stream error or with
     * an IQ error; true means the packet may be processed and now carries a from address.
     */
    boolean validate(Packet packet) {

        SessionHandle handle = getSessionHandle();
        if (null != handle) {
            boolean valid = false;
            try {
                // A handle that throws while validating counts as invalid, because valid stays
                // false.
                valid = handle.validate();
            } catch (Exception ex) {
                if (Log.dbgon()) {
                    Log.printStackTrace("Exception validating session handle",
                            ex);
                }
            }
            if (!valid) {
                Log.error("Session invalidated as per session handle !");
                sendStreamError("not-authorized");
                return false;
            }
        }
        JID from = packet.getFrom();
        if (from != null) {
            if (getUser() instanceof LocalUser) {
                // For a local user the bare from must equal the user's bare JID, and when both
                // sides have a resource the resources must match; for example a session a@h/r1
                // sending from a@h/r2 fails this test.
                if (!getUser().getJID().equals(from.toBareJID())
                    || (    from.hasResource()
                          && null != getJID()
                          && getJID().hasResource()
                          &&!from.getResource().equals(getJID().getResource()) 
                       )
                    ) {
                    // A mismatching from is still accepted when the group chat handler names this
                    // session as the actual sender; otherwise invalid-from is sent, which also
                    // closes the stream.
                    if (this != GroupChatHandler.getActualSenderEndPoint(this, from)) {
                        Log.info("User[" + getJID() + "] invalid from: " + from );
                        sendStreamError("invalid-from");
                        return false;
                    }
                }
            } else {
                Log.info("User[" + getJID() + "] valid from: " + from );
            }
        }

        // An IQ with no id or no type gets a generated id so the error can carry one, and the
        // offending packet is passed as meat so its first child is echoed back.
        if (packet instanceof InfoQuery && (packet.getID() == null || packet.getType() == null)) {
            packet.setID(NMS.getUniqueID());
            sendError(packet, PacketError.MODIFY, "bad-request", "Missing id in incoming IQ packet",
                      null, null, packet, null);
            return false;
        }
        if (packet.getFrom() == null) {
            // Subscription-state presences are stamped with the bare JID, as subscriptions apply
            // to the account; every other packet gets the session's full JID.
            if (Presence.UNSUBSCRIBED.equals(packet.getType()) || 
                Presence.UNSUBSCRIBE.equals(packet.getType()) || 
                Presence.SUBSCRIBED.equals(packet.getType())) {
                packet.setFrom(getBareJID());
            } else {
                packet.setFrom(getJID());
            }
        }
        return true;
    }

    String export(StreamElement el) {
        // Only creating the exporter is locked; if the stream is not set yet, the method returns
        // null and tries again on the next call.
        synchronized(this) {
            if (_Exporter == null && null != getStream())
                _Exporter = jso.createXMLExporter(getStream().getOutboundContext());
        }
        if (_Exporter != null)
            return _Exporter.write(el);
        return null;
    }

    /**
     * Synchronized on the class; each call builds a throwaway jabber:client stream just to get an
     * outbound context for parsing.
     */
    public synchronized static StreamElement importElement(String xml) {
        XMLImporter importer = jso.createXMLImporter(jso.createStream("jabber:client").getOutboundContext());
        StreamElement e = (StreamElement) importer.read(xml);
        return e;
    }

    protected synchronized StreamElement importElement(Element element) {
        DOMImporter importer = null;
        Stream stream = getStream();
        // Uses this session's outbound context when one exists, so imported elements fit this
        // stream's namespaces, and otherwise a fresh jabber:client context.
        if (null != stream && null != stream.getOutboundContext())
            importer = jso.createDOMImporter(stream.getOutboundContext());
        else
            importer = jso.createDOMImporter(jso.createStream("jabber:client").getOutboundContext());
        
        if (Log.dbgon())
            Log.debug("Session[" + getJID() + "] importing dom element ");

        StreamElement e = (StreamElement) importer.read(element);
        if (Log.dbgon())
            Log.debug("Session[" + getJID() + "] imported element " + e.toString());
        return e;
    }

    private Packet getPacket(String localName, String uri) {
        return getDataFactory().createPacketNode(new NSI(localName, uri));
    }

    /**
     * Returns a copy whose IBB extension has its text cleared; the packet passed in is never
     * changed, and any packet that is not an IBB message is returned as is.
     */
    public static Packet getIBBDataCleanedPacket(Packet packet) {
        // The appropriate packets are on the Message body
        if (packet instanceof Message) {
            if (packet.getExtension("http://jabber.org/protocol/ibb") != null) {
                Packet temp = (Packet) packet.copy();
                temp.getExtension("http://jabber.org/protocol/ibb").clearText();
                return temp;
            }
        }
        return packet;
    }

    /**
     * Returns true only when the reply matched a pending IBB or capability request kept in
     * _iqRequests; any other reply, or one with no id, gives false.
     */
    public boolean processIQReply(Packet packet) {
        String id = packet.getID();
        if (Log.dbgon()) {
            Log.debug("Session[" + getJID() + "] processing IQ reply " + id);
        }
        if (id == null)
            return false;
        StreamElement query = packet.getFirstElement("query");
        StreamElement si = packet.getFirstElement("si");
        String ns = null;
        ns = (query != null) ? query.getNamespaceURI() : null;
        // The namespace is taken from a query child first and, failing that, from an si child.
        ns = (ns == null && si != null) ? si.getNamespaceURI() : ns;

        if ("http://jabber.org/protocol/ibb".equals(ns)) {
            // If this is an error packet then discard the consumer from the producer
            return processIBBReply(packet);
        } else if ("http://jabber.org/protocol/disco#info".equals(ns)
                   && (packet.getTo() == null
                       || NMS.isHostedDomain(packet.getTo().getDomain())
                       || !packet.getTo().hasNode())) {
            // The pending node is removed whether or not the reply is a result, so each request is
            // resolved at most once; only a result records features.
            String node = (String) _iqRequests.remove(id);
            if (node != null) {
                if (InfoQuery.RESULT.equals(packet.getType())) {
                    NMS.getCapsResolver().recordFeatures((DiscoInfoQuery)query, node);
                    Log.info("Session[" + getJID() + "] recorded feature " + node);
                } else {
                    Log.info("Session[" + getJID() + "] failed to process IQ reply; node=" + node + " query="+query);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * In case of producer: if a packet is queued for an unanswered
     * stream then discard the packet. In case of consumer
     * send the queued packets - ok will be set. If further packets arrive process them too in regular manner
     * In case of receipient process all the queued packet using the regular handlers.
     */
    private boolean processIBBReply(Packet packet) {
        // The IBBStream is looked up by the reply's id, so it is found only when that id equals
        // the sid under which processIBBOpenPacket stored it.
        if (packet.getID() == null)
            return false;
        if (InfoQuery.ERROR.equals(packet.getType())) {
            if (Log.dbgon())
                Log.debug("[StreamEndPoint] received a error reply packet:" + getJID());
            // An error reply drops the pending stream, and it counts as handled only if such an
            // entry existed.
            return (null != _iqRequests.remove(packet.getID()));
        }
        IBBStream ibb = (IBBStream) _iqRequests.get(packet.getID());
        if (ibb == null) {
            if (Log.dbgon()) {
                Log.debug("[StreamEndPoint] reply packet(" + packet.getID() + ") not for this session:" + getJID());
            }
            return false;
        }
        if (Log.dbgon()) 
            Log.debug("[StreamEndPoint] received a ok reply packet:" + getJID());
        // Locked on the IBBStream so that processIBBPacket cannot queue a packet between marking
        // the stream accepted and flushing the queue.
        synchronized(ibb) {
            ibb.setAccepted(true);
            if (Log.dbgon())
                Log.debug("[StreamEndPoint] sending all the queued packets:" + getJID());
            for (Iterator itr = ibb.listPackets().iterator(); itr.hasNext();) {
                send((Packet) itr.next(), ibb, null);
            }
            ibb.clearPackets();
        }
        return true;
    }

    public void processSunAttachPacket(Packet packet, JID from, String sid) {
        // While the IBB stream for sid is still pending, the main message is held on the stream
        // and sent after the close packet; otherwise it is re-addressed to this session and sent
        // at once.
        IBBStream ibb = (IBBStream) _iqRequests.get(sid);
        if (ibb != null) {
            if (Log.dbgon()) {
                Log.debug("[StreamEndPoint] The " + sid + " stream is not yet finished so buffer main packet:" + getJID());
            }
            ibb.setMainMsgPacket(packet);
            return;
        }
        Packet p = (Packet) packet.copy();
        p.setTo(getJID());
        p.setFrom(from);
        send(p);
    }

    /**
     * Data for a sid that has no pending stream is dropped; data for an unaccepted stream is
     * stored as a copy duplicated for this stream, and it is sent once the reply arrives.
     */
    public void processIBBPacket(Packet packet, JID from, StreamElement element) {
        String sid = element.getAttributeValue("sid");
        IBBStream ibb = (IBBStream) _iqRequests.get(sid);
        if (ibb == null) {
            if (Log.dbgon()) {
                Log.debug("[StreamEndPoint] Cannot find the IBB packet for sid - " + sid + ":" + getJID());
            }
            return;
        }
        if (Log.dbgon()) {
            Log.debug("[StreamEndPoint] Processing IBB packet:" + getJID());
        }
        synchronized(ibb) {
            if (ibb.isAccepted()) {
                if (Log.dbgon()) {
                    Log.debug("[StreamEndPoint] User has already accepted the stream so send the packet:" + getJID());
                }
                send(packet, ibb, null);
                return;
            }
            if (Log.dbgon()) {
                Log.debug("[StreamEndPoint] User has not accepted the stream so queue the packet:" + getJID());
            }
            ibb.addPackets(duplicate(packet, null));
        }
    }


    /**
     * process an outgoing IBB open packet - add to _iqRequests so that reply packet can be correlated
     */
    public void processIBBOpenPacket(JID from, String sid) {
        if (Log.dbgon()) {
            Log.debug("[StreamEndPoint] Processing IBB(" + sid + ") open packet:" + getJID());
        }
        // Store the record in a hash map against the sid
        IBBStream ibb = new IBBStream(from);
        _iqRequests.put(sid,ibb);
    }

    /**
     * Each relayed packet is a copy addressed to this session, from the opener recorded in the
     * IBBStream, with a fresh id.
     */
    private void send(Packet packet, IBBStream ibb, MonitorTransaction transaction) {
        Packet p = (Packet) packet.copy();
        p.setTo(getJID());
        p.setFrom(ibb.getFrom());
        p.setID(NMS.getUniqueID());
        if (Log.dbgon()) {
            Log.debug("[StreamEndPoint] sending packet:" + p.toString());
        }
        this.send(p, transaction);
        // A close element ends the transfer: any buffered main message is sent after the close,
        // and the pending entry is removed so that later packets for this sid are dropped.
        StreamElement close = p.getFirstElement("close", "http://jabber.org/protocol/ibb");
        if (close != null) {
            Packet mainPacket = ibb.getMainMsgPacket();
            if (mainPacket != null) {
                if (Log.dbgon()) {
                    Log.debug("[StreamEndPoint] sending the main packet:" + mainPacket.toString());
                }
                mainPacket = (Packet) mainPacket.copy();
                mainPacket.setTo(getJID());
                mainPacket.setFrom(ibb.getFrom());
                send(mainPacket);
            }
            _iqRequests.remove(close.getAttributeValue("sid"));
        }
    }

    public void removeIBBStream(String id) {
        if (_iqRequests.remove(id) != null) {
            if (Log.dbgon()) {
                Log.debug("[StreamEndPoint] Removed IBB stream:" + id + " for user:" + getJID());
            }
        }
    }

    /**
     * The presence is stored and passed to listeners before its caps element is taken out, and
     * sessions with a user reset the user's active session.
     */
    public void updatePresence(Packet packet) throws StreamException {
        _presence = (Presence) packet;
        notify(packet, this);
        if (user != null) {
            user.resetActiveSession();
        }
        StreamElement capsElement = _presence.getFirstElement(NSI_CAPS);
        if (null != capsElement) {
            _capsElement = capsElement;
            capsElement.detach();
            // Capability keys are the caps node plus "#" plus either ver or an ext token; for node
            // "n", ver "1.0" and ext "a b", the keys are "n#1.0", "n#a" and "n#b".
            String clientCaps = _capsElement.getAttributeValue("node")+"#";
            // A disco request goes out only for keys the caps resolver has no features for yet.
            if (NMS.getCapsResolver().getFeatures(clientCaps + _capsElement.getAttributeValue("ver")) == null) {
                discoverCaps(clientCaps + _capsElement.getAttributeValue("ver"));
            }
            String exts = _capsElement.getAttributeValue("ext");
            if (exts != null) {
                String[] ext = exts.split("[\\s]+");
                for (int i = 0; i < ext.length; i++) {
                    if (NMS.getCapsResolver().getFeatures(clientCaps + ext[i]) == null) {
                        discoverCaps(clientCaps + ext[i]);
                    }
                }
            }
        }
    }

    /**
     * Asks the client itself for disco#info on node, with no from, and records the request id so
     * processIQReply can tie the answer to the node.
     */
    public void discoverCaps(String node) {
        // The Class objects are looked up once and cached in static fields, so each
        // createPacketNode call builds a typed InfoQuery.
        InfoQuery iq = (InfoQuery)getDataFactory().createPacketNode(
            AbstractHandler.IQ_NAME, 
            (infoQueryClass==null)?
                (infoQueryClass=classForName("org.jabberstudio.jso.InfoQuery")) : 
                infoQueryClass);
        iq.setType(InfoQuery.GET);
        iq.setTo(getJID());
        iq.setFrom((JID)null);
        iq.setID(NMS.getUniqueID());
        DiscoInfoQuery query = (DiscoInfoQuery)getDataFactory().createElementNode(DiscoUtilities.INFO_NAME,
                                                                                  null);
        query.setAttributeValue("node", node);
        iq.add(query);
        _iqRequests.put(iq.getID(), node);
        send(iq);
    }

    /**
     * With no presence received yet the priority is reported as -127.
     */
    public int getPriority() {
        return (_presence != null) ? _presence.getPriority() : -127;
    }

    public Presence getPresence() {
        return _presence;
    }

    public Presence getPresenceCopy() {
        Presence p;
        if (_presence == null)
            p = (Presence)getDataFactory()
                .createPacketNode(
                    PresenceHandler.NAME, 
                    (presenceClass==null)?
                        (presenceClass=classForName("org.jabberstudio.jso.Presence")) :
                        presenceClass);
        else
            p = (Presence) _presence.copy();
        p.setFrom(getJID());
        return p;
    }

    protected Presence getUnavailablePresence() {
        Presence p = (Presence)getDataFactory()
                .createPacketNode(
                    PresenceHandler.NAME, 
                    (presenceClass==null)?
                        (presenceClass=classForName("org.jabberstudio.jso.Presence")) :
                        presenceClass);
        p.setType(Presence.UNAVAILABLE);
        p.setFrom(getJID());
        return p;
    }

    protected Presence getAvailablePresence() {
        Presence p = (Presence)getDataFactory()
                .createPacketNode(
                    PresenceHandler.NAME, 
                    (presenceClass==null)?
                        (presenceClass=classForName("org.jabberstudio.jso.Presence")) :
                        presenceClass);
        p.setFrom(getJID());
        return p;
    }

    /**
     * Available means a presence has been received, it is not of type unavailable, and its
     * priority is zero or more; a negative priority counts as unavailable.
     */
    public boolean isAvailable() {
        return _presence != null && !Presence.UNAVAILABLE.equals(_presence.getType())
            && _presence.getPriority() >= 0;
    }

    /**
     * Any session beats a null or unavailable presence, even if this session is itself
     * unavailable; otherwise the session must be available and its show level at least as high as
     * p's.
     */
    public boolean isMoreAvailableThan(Presence p) {
        if (p == null  || Presence.UNAVAILABLE.equals(p.getType()))
            return true;
        if (!isAvailable())
            return false;
        return getShowLevel(_presence) >= getShowLevel(p);
    }

    /**
     * Ranks show values by their first letter only: chat 5, no show 4, away 3, xa 2, dnd 1,
     * anything else 0; "Dnd" and "dnd" both give 1.
     */
    private int getShowLevel(Presence p) {
        String show = p.getShow();
        if (show == null || show.length() == 0)
            return 4;
        if (show.charAt(0) == 'c' || show.charAt(0) == 'C')
            return 5;
        if (show.charAt(0) == 'a' || show.charAt(0) == 'A')
            return 3;
        if (show.charAt(0) == 'x' || show.charAt(0) == 'X')
            return 2;
        if (show.charAt(0) == 'd' || show.charAt(0) == 'D')
            return 1;
        return 0;
    }

    ////////////////

    public void setActivePrivacyList(PrivacyList pl) {
        if (Log.dbgon())
            Log.debug("User["+getUID()+"] active privacy list =  " + ((pl != null) ? pl.getName() : "none"));
        _activePrivacyList = pl;
    }

    void recordPrivacyResult(JID subject, boolean b) {
    }

    void clearPrivacyResults() {
    }

    public PrivacyList getActivePrivacyList() {
        return _activePrivacyList;
    }

    ////////////////

    public BaseUser getUser() {
        return this.user;
    }

    public void setUser(BaseUser u) {
        user = u;
    }

    synchronized void addGroupChat(GroupChat gc) {
        if (!_groupChats.contains(gc)) {
            _groupChats.add(gc);
        }
    }

    synchronized void removeGroupChat(GroupChat gc) {
        _groupChats.remove(gc);
    }

    /**
     * Swaps in a new empty list and hands back the old one, so callers can walk it outside the
     * lock while new joins go to the fresh list.
     */
    synchronized List clearGroupChats() {
        if (Log.dbgon())
            Log.debug("Session[" + getJID() + "] leaveAllGroupChats");
        List temp = _groupChats;
        _groupChats = new LinkedList();
        return temp;
    }

    /**
     * Distributed chats are collected under the lock, but their member presences are sent to the
     * peer after the lock is released, so a slow peer send does not block other membership
     * changes.
     */
    void mirrorDistributedMemberships(PeerServer peer) {
        LinkedList l = null;
        synchronized(this) {
            for (Iterator i = _groupChats.iterator(); i.hasNext(); ) {
                GroupChat gc = (GroupChat) i.next();
                if (gc.isDistributed()) {
                    if (l==null) 
                        l = new LinkedList();
                    l.add(gc);
                }
            }
        }
        if (l != null) {
            for (Iterator i = l.iterator(); i.hasNext(); ) {
                GroupChat gc = (GroupChat) i.next();
                Packet p = gc.getMemberPresence(this);
                if (p != null) {
                    try {
                        peer.send(p);
                    } catch (Exception e) {
                        Log.printStackTrace(e);
                    }
                }
            }
        }
    }

    ////////////////

    public void addByteStream(String sid, XMPPByteStream bs) {
        _byteStreams.put(sid,bs);
    }

    public XMPPByteStream getByteStream(String sid) {
        return (XMPPByteStream) _byteStreams.get(sid);
    }

    public XMPPByteStream removeByteStream(String sid) {
        return (XMPPByteStream) _byteStreams.remove(sid);
    }

    /**
     * The user is taken and cleared under the lock, so only the first call does the cleanup below;
     * a repeated close finds no user and does nothing.
     */
    public void close() {
        BaseUser user = null;
        synchronized(this) {
            user = getUser();
            if (user != null)
                setUser(null);
        }
        if (user != null) {
            user.removeListener(this);
            user.removeSession(this);
            clearSubscribedUsers();

            // clearGroupChats empties the session's list first, so removeMember is called on a
            // snapshot; a failure for one chat is logged and the rest still run.
            for (Iterator i = clearGroupChats().iterator(); i.hasNext(); ) {
                GroupChat gc = (GroupChat) i.next();
                try {
                    gc.removeMember(this);
                } catch (Exception e) {
                    Log.printStackTrace(e);
                }
            }
        }
    }

    /**
     * Stops every per-sid worker made by getWorker(String) and empties the table; the default
     * worker is not touched.
     */
    public void disconnected() {
        Worker w;
        Iterator itr = _workers.values().iterator();
        while (itr.hasNext()) {
            w = (Worker) itr.next();
            if (Log.dbgon())
                Log.debug("[StreamEndPoint] Stop the worker thread");
            w.stop();
        }
        _workers.clear();
    }

    /**
     * called by session in response to subscribing to a presence update for a user
     */
    public synchronized void addSubscribedUser(BaseUser u) {
        if (!_subscribedUsers.contains(u))
            _subscribedUsers.add(u);
    }

    /**
     * called when a session closes
     */
    public void clearSubscribedUsers() {
        List l;
        synchronized(this) {
            // Works on a copy so that removeListener calls, which may be slow or throw, run
            // without holding this session's lock.
            l = (List) _subscribedUsers.clone();
            _subscribedUsers.clear();
        }
        for( Iterator i = l.iterator(); i.hasNext(); ) {
            BaseUser u = (BaseUser)i.next();
            try {
                // If the subscription works and the unsubscription fails for any reason
                // then we're just screwed, since the local user might get presence packets
                // posted to them even those they're no longer subscribed.
                u.removeListener(this);
            } catch (Exception re) {
                Log.printStackTrace(re);
            }
        }
    }

    boolean hostedOnPeer() {
        return false;
    }

    /**
     * Rebuilds a packet with this session's data factory, so the copy uses this stream's
     * namespaces; typed presence, IQ and message packets keep their subclasses.
     */
    private Packet duplicatePacket(Packet packet){
        Packet p;
        // Regen the object
        if (packet instanceof Presence) {
            p = (Presence)getDataFactory().createPacketNode(
            PresenceHandler.NAME, 
            (presenceClass == null)?
                (presenceClass=classForName("org.jabberstudio.jso.Presence")) :
                presenceClass);
            // Each localized status is copied through the typed setter, with a locale lookup when
            // the element declares one.
            for (Iterator i = packet.listElements("status").iterator(); i.hasNext();) {
                StreamElement element = (StreamElement)i.next();
                Locale l = element.getDeclaredLocale();
                if (l != null) {
                    ((Presence)p).setStatus(((Presence)packet).getStatus(l));
                }
                else{
                    ((Presence)p).setStatus(((Presence)packet).getStatus());
                }
            }                 
            ((Presence)p).setShow(((Presence)packet).getShow());
            if(((Presence)packet).hasPriority())
                ((Presence)p).setPriority(((Presence)packet).getPriority());
        } else if (packet instanceof InfoQuery) {
            p = (InfoQuery) getDataFactory().createPacketNode(
                AbstractHandler.IQ_NAME, 
                (infoQueryClass == null)?
                    (infoQueryClass=classForName("org.jabberstudio.jso.InfoQuery")):
                    infoQueryClass);
        } else if (packet instanceof Message) {
            p = (Message)getDataFactory().createPacketNode(
            AbstractHandler.MESSAGE_NAME, 
            (messageClass==null ) ?
                (messageClass=classForName("org.jabberstudio.jso.Message")) : 
                messageClass);
            for (Iterator i = packet.listElements("subject").iterator(); i.hasNext();) {
                StreamElement element = (StreamElement)i.next();
                Locale l = element.getDeclaredLocale();
                if (l != null) {
                    ((Message)p).setSubject(((Message)packet).getSubject(l));
                }
                else{
                    ((Message) p).setSubject(((Message)packet).getSubject());
                }
            }
            for (Iterator i = packet.listElements("body").iterator(); i.hasNext();) {
                StreamElement element = (StreamElement)i.next();
                Locale l = element.getDeclaredLocale();
                if (l != null) {
                    ((Message)p).setBody(((Message)packet).getBody(l));
                }
                else{
                    ((Message) p).setBody(((Message)packet).getBody());
                }                
            }
            ((Message) p).setThread(((Message)packet).getThread()) ;
        } else {
            p = getDataFactory().createPacketNode(packet.getNSI());
        }

        // The other children are copied in order; a subject, body, thread, status, show or
        // priority child is skipped only if the rebuilt packet already has one by that name.
        for (Iterator i = packet.listElements().iterator(); i.hasNext();) {
            StreamElement elt = (StreamElement)i.next();
            // subject, body, thread, status, show and priority are set above
            if (" subject body thread status show priority ".indexOf(" " + elt.getLocalName() + " ") >= 0
                && p.getFirstElement(elt.getLocalName()) != null) continue;
            elt = (StreamElement) elt.copy(p);
            p.add(elt);
        }

        // Attributes are copied by local name only, without their namespace prefix, and xmlns is
        // left out so the new packet keeps its own namespace.
        for (Iterator itr = packet.getAttributes().entrySet().iterator(); itr.hasNext(); ) {
            Map.Entry ent = (Map.Entry)itr.next();
            StreamAttribute attr = (StreamAttribute)ent.getValue();
            NSI name = (NSI)ent.getKey();
            if (!name.getLocalName().equals("xmlns"))
                p.setAttributeValue(name.getLocalName(), attr.getValue());
        }

        return p;
    }
   
    private static Class infoQueryClass;

    private static Class presenceClass;

    private static Class messageClass;

    /**
     * Returns a copy suited to this session's stream, or null if copying fails.
     */
    public Packet duplicate(Packet packet, Object sender) {
        try {
            // If both sender and receipient are c2s then no need to duplicate
            if (sender instanceof ClientSession &&
                !((ClientSession) sender).isAServer() && this instanceof ClientSession &&
                !((ClientSession) this).isAServer()) {
                return (Packet) packet.copy();
            }

            // Check if the packet already has the right namespace
            if (getStream() != null && !checkNamespace(getStream().getOutboundContext(), packet.getNamespaceURI(),
                packet.getNamespacePrefix())) {
                return duplicatePacket(packet);
            }
            return (Packet)packet.copy();
        } catch (Exception e) {
            Log.printStackTrace(e);
            return null;
        }
    }


    public Packet seal(Packet packet) {
        return seal(packet, getDataFactory());
    }

    /**
     * Builds a packet with the same local name and no namespace, copies the non-xmlns attributes,
     * and collapses all child content into one SerializedNodes block; it returns null if this
     * fails.
     */
    public Packet seal(Packet packet, StreamDataFactory sdf) {
        try {
            Packet p = (Packet) sdf.createPacketNode(new NSI(packet.getLocalName(), null));

            for (Iterator itr = packet.getAttributes().entrySet().iterator(); itr.hasNext(); ) {
                Map.Entry ent = (Map.Entry)itr.next();
                StreamAttribute attr = (StreamAttribute)ent.getValue();
                NSI name = (NSI)ent.getKey();
                if (!name.getLocalName().equals("xmlns"))
                    p.setAttributeValue(name.getLocalName(), attr.getValue());
            }

            List nodes = packet.listNodes();
            // A single SerializedNodes child is reused as is; otherwise text values and exported
            // element XML are joined in document order.
            if (nodes.size() == 1 && nodes.get(0) instanceof SerializedNodes) {
                p.add((StreamNode) nodes.get(0));
            } else if (nodes.size() > 0) {
                StringBuffer cont = new StringBuffer();
                for (Iterator itr = nodes.iterator(); itr.hasNext(); ) {                
                    Object node = itr.next();
                    if (node instanceof StreamText)
                        cont.append(((StreamText) node).getValue());
                    else {
                        StreamElement se = (StreamElement) node;
                        cont.append(export(se));
                    }
                }
                p.add(sdf.createSerializedNodes(cont.toString()));
            }
            return p;
        } catch (Exception e) {
            Log.printStackTrace(e);
            return null;
        }
    }

    /**
     * Like duplicate, but it needs a stream, and it returns the same packet object when the
     * namespace already fits.
     */
    public Packet fixNamespaces(Packet packet) {
        if (!checkNamespace(getStream().getOutboundContext(), packet.getNamespaceURI(), packet.getNamespacePrefix())) {
            return duplicatePacket(packet);
        }
        return packet;
    }

    /**
     * Pairs a result packet with a pattern object; getDelayedResult matches the pattern with a
     * caller-supplied Comparator.
     */
    static class DelayedResult {
        DelayedResult(Packet p, Object o) {
            this.result = p;
            this.pattern = o;
        }

        Packet result;
        Object pattern;
    }

    void addDelayedResult(Packet result, Object o) {
        synchronized(_delayedResults) {
            _delayedResults.add(new DelayedResult(result, o));
        }
    }

    /**
     * Removes every entry whose result equals the given packet, not just the first.
     */
    void removeDelayedResult(Packet result) {
        synchronized(_delayedResults) {
            Iterator i = _delayedResults.iterator();
            while(i.hasNext()) {
                DelayedResult dr = (DelayedResult) i.next();
                if (dr.result.equals(result)) {
                    i.remove();
                }
            }
        }
    }

    /**
     * Returns the first entry whose pattern compares equal to test, and removes it, so each
     * delayed result is handed out at most once; it returns null when nothing matches.
     */
    Packet getDelayedResult(Comparator cmp, Object test) {
        Packet result = null;
        synchronized(_delayedResults) {
            for (Iterator i = _delayedResults.iterator(); i.hasNext(); ) {
                DelayedResult dr = (DelayedResult) i.next();
                if ( cmp.compare(dr.pattern, test) == 0) {
                    result = dr.result;
                    i.remove();
                    break;
                }
            }
        }
        return result;
    }

    boolean rosterRequested() {
        return _rosterRequested;
    }

    void setRosterRequested(boolean b) {
        _rosterRequested = b;
    }

    public InetAddress getClientAddress() {
        return null;
    }

    protected void sendUnavailable() {
    }

    protected long getLastActivity() {
        return lastActivity;
    }

    protected long getCreateTime() {
        return createTime;
    }

    /**
     * Keeps lastActivity from moving back: with lastActivity at 1000, a call with 900 changes
     * nothing.
     */
    protected void setLastActivity(long time) {
        if (lastActivity < time)
            lastActivity = time;
    }

    protected boolean tickle() {
        return tickle(LazyDate.getTime());
    }

    /**
     * Writes the two spaces while holding the stream's lock, so the keepalive is not written in
     * the middle of a stanza by a writer that locks the same stream.
     */
    protected boolean tickle(long now) {
        try {
            Stream stream = getStream();
            if (null != stream) {
                synchronized(stream) {
                    ticbb.rewind();
                    channel.write(ticbb);
                }
                setLastActivity(now);
                return true;
            }
        } catch (IOException ioe) {
            // write failed; treated as a lost connection below
        }
        // A missing stream or a failed write stops the per-sid workers and reports false.
        disconnected();
        return false;
    }

    ByteChannel getChannel() {
        return channel;
    }

    /**
     * A SocketBound channel also gives the socket returned by getSocket; both timestamps are reset
     * to the time the channel is attached.
     */
    void setChannel(ByteChannel c) {
        channel = c;
        if (channel instanceof SocketBound) {
            _socket = ((SocketBound)channel).socket();
        }
        createTime = lastActivity = LazyDate.getTime();
    }    

    public boolean authenticated() {
        Log.error("StreamEndPoint.authenticated must be overriden: " + getClass());
        return false;
    }

    boolean isAServer() {
        return serverSession;
    }

    public Socket getSocket() {
        return _socket;
    }    

    class SendRunnable implements Runnable {
        Packet[] _packet;
	MonitorTransaction _tran;

        SendRunnable(Packet[] p, MonitorTransaction transaction) {
            _packet = p;
            _tran = transaction;
        }

        /**
         * The transaction resumed here was put on hold by send(). Packets in the array are written
         * in order, and the first failure stops the rest, marks the transaction with 1, and closes
         * the session.
         */
        public void run() {
            Packet packet = null;
            try {
		if (_tran != null)
		    _tran.resume();
                for (int i = 0; i < _packet.length; i++) {
                    packet = _packet[i];
                    sendNow(packet);
                }
		if (_tran != null)
		     _tran.stop(0);
            } catch (Exception e) {
                Log.printStackTrace(e);

                Log.warning("Session["+ getJID() + "] failed to send: " + e + "\n    " + packet);
		if (_tran != null)
		    _tran.stop(1);
                close();
            }
        }
    }

    /**
     * SASL packets, auth or register IQ sets, and IBB data messages are not written to the
     * transfer log, which keeps credentials and bulk stream data out of it; every other packet is
     * logged.
     */
    void logTransferredPacket(Packet packet) {
        if (packet instanceof SASLAuthPacket ||
            ((InfoQuery.SET.equals(packet.getType()) &&
              (packet.getExtension("jabber:iq:auth") != null ||
               packet.getExtension("urn:ietf:params:xml:ns:xmpp-sasl") != null ||
               packet.getExtension("jabber:iq:register") != null)) ||
             (packet instanceof Message && packet.getExtension("http://jabber.org/protocol/ibb") != null))) {
        } else {
            Log.xfer("[" + getJID() + "] Received:" + packet);
        }
    }

    public String getHostedDomainName() {
        return hostedDomainName;
    }

    public JID getHostedDomain() {
        return hostedDomainJid;
    }

    /**
     * A null or blank name falls back to the server name, and the JID is rebuilt from the name so
     * that the two fields always agree.
     */
    public void setHostedDomainName(String hostedDomain) {
        this.hostedDomainName = 
            (null == hostedDomain || 0 == hostedDomain.trim().length()) ? NMS.getName() :
            hostedDomain;
        // there will be no default node/resource
        hostedDomainJid = new JID("", hostedDomainName, "");
    }

    /**
     * A null JID falls back to the server JID, and the name is taken from its domain.
     */
    public void setHostedDomain(JID domainJid) {
        this.hostedDomainJid = (null == domainJid) ? NMS.getJID() : domainJid;
        hostedDomainName = hostedDomainJid.getDomain();
    }

    public String getDomain() {
        return this.domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void publishPersonalEvent(Packet packet) {
        // The filter reads the publish element and node from the packet; a packet without a
        // publish element throws IllegalArgumentException, which is only logged, and nothing is
        // published.
        EndPoint.NotifyFilter[] filters = new EndPoint.NotifyFilter[1];
        PEPNotifyFilter pnf = new PEPNotifyFilter(packet);
        filters[0] = pnf;
        try {
            Message m = NewsChannel.createPubsubNotification(getDataFactory(), pnf.getPublishElement(), pnf.getNode(), true);
            // Only the latest notification per node is kept, so a later publish to the same node
            // replaces it for future replays.
            _personalEvents.put(pnf.getNode(), m);
            notify(m, this, getBareJID(), filters);
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
    }

    /**
     * Replays each stored notification to a listener that wants its node, duplicated for that
     * listener's stream and addressed from this user's bare JID.
     */
    void notifyPublishedEvents(EndPointListener epl) {
        for (Iterator i = _personalEvents.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry ent = (Map.Entry)i.next();
            if (epl.interestedIn((String)ent.getKey())) {
                Packet p = epl.duplicate((Message)ent.getValue(), this);
                p.setFrom(getBareJID());
                p.setTo(epl.getJID());
                epl.send(p);
            }
        }
    }

    /**
     * Node names are added only when the requesting session is a listener of this one.
     */
    void addPEPNodes(StreamEndPoint session, Set nodes) {
        // Policy: do not give out current node list unless the requesting session is a listener
        if (getListener(session.getJID()) == null)
            return;
        for (Iterator i = _personalEvents.keySet().iterator(); i.hasNext(); )
            nodes.add((String)i.next());
    }

    /**
     * Interest is decided from the client's advertised caps: for node "tune" the resolver is asked
     * whether "tune+notify" is listed under the ver key or under any ext key, and a session
     * without caps is never interested.
     */
    public boolean interestedIn(String node) {
        // Assume the node is the base node without "+notify"
        // Fix it to match that postfix, which is used as a feature
        node = node + "+notify";

        if (_capsElement != null) {
            String clientCaps = _capsElement.getAttributeValue("node")+"#";
            if (NMS.getCapsResolver().hasFeature(clientCaps + _capsElement.getAttributeValue("ver"), node)) {
                return true;
            }
            String exts = _capsElement.getAttributeValue("ext");
            if (exts != null) {
                String[] ext = exts.split("[\\s]+");
                for (int i = 0; i < ext.length; i++) {
                    if (NMS.getCapsResolver().hasFeature(clientCaps + ext[i], node)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    StreamElement getCapabilities() {
        return _capsElement;
    }

    /**
     * Delivers a personal-event notification only to listeners interested in the node taken from
     * the packet's publish element.
     */
    static class PEPNotifyFilter implements EndPoint.NotifyFilter {
        PEPNotifyFilter(Packet packet) throws IllegalArgumentException {
            StreamElement pubSubElem = packet.getFirstElement(NewsHandler.NSI_PUBSUB);
            this.publishElement = pubSubElem.getFirstElement("publish");
            if (this.publishElement != null) {
                this.node = this.publishElement.getAttributeValue("node");
            } else
                throw new IllegalArgumentException("missing publish element");
        }

        public boolean accept(Object o, EndPointListener l) {
            boolean b = l.interestedIn(node);
            if (Log.dbgon()) {
                Log.debug("Session["+l.getJID()+"] interest in " + node + " = " + b);
            }
            return b;
        }
        private String node = null;
        private StreamElement publishElement = null;
        private String getNode() {
            return node;
        }
        private StreamElement getPublishElement() {
            return this.publishElement;
        }
    }

    /**
     * Turns a missing class into a NoClassDefFoundError with the lookup failure as its cause, so
     * callers need not catch a checked exception.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException notFound) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(notFound);
        }
    }
}
