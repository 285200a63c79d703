// Stand-in for the XML stream object library the server was written against (no registry serves it).
package net.outer_planes.jso;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilder;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamContext;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.StreamFeatureset;
import org.jabberstudio.jso.event.PacketEvent;
import org.jabberstudio.jso.event.PacketListener;
import org.jabberstudio.jso.event.StreamFeaturesEvent;
import org.jabberstudio.jso.event.StreamFeaturesListener;
import org.jabberstudio.jso.event.StreamStatusEvent;
import org.jabberstudio.jso.event.StreamStatusListener;
import org.jabberstudio.jso.event.StreamStatusSetListener;
import org.jabberstudio.jso.io.src.ChannelStreamSource;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * A stream over a ChannelStreamSource. process() reads what the channel has, keeps partial
 * input (split characters and elements) for the next call, and fires events on the calling
 * thread; it may be re-entered from a listener. A small scanner finds the header and the
 * complete stream-level elements, which the JDK's parser then reads. Writes lock on this
 * object; reading state has its own lock, so a listener run by process() never waits for a
 * writer.
 */
public class StreamImpl implements Stream {
    private static final int BUFFER = 16384;

    private final String defaultNamespace;
    private final StreamDataFactory factory;
    private final ContextNode in = new ContextNode(true);
    private final ContextNode out = new ContextNode(false);
    private final Object statusLock = new Object();
    private volatile Status inStatus = DISCONNECTED;
    private volatile Status outStatus = DISCONNECTED;
    private volatile ChannelStreamSource src;
    private final List packetListeners = new CopyOnWriteArrayList();
    private final List statusListeners = new CopyOnWriteArrayList();
    private final List featuresListeners = new CopyOnWriteArrayList();

    // Reading state, guarded by readLock.
    private final Object readLock = new Object();
    private final ByteBuffer bytes = ByteBuffer.allocate(BUFFER);
    private final CharBuffer chars = CharBuffer.allocate(BUFFER);
    private final CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
    private final StringBuilder text = new StringBuilder();
    private int scan;
    private int start;
    private int depth;
    private boolean headerSeen;
    private Map inScope = new HashMap();
    private DocumentBuilder parser;

    public StreamImpl(String defaultNamespace, StreamDataFactory factory) {
        this.defaultNamespace = defaultNamespace;
        this.factory = factory;
        out.addNamespace(null, defaultNamespace);
        out.addNamespace("stream", Stanzas.STREAMS);
    }

    public StreamDataFactory getDataFactory() {
        return factory;
    }

    /** The outbound content namespace. */
    public String getDefaultNamespace() {
        String ns = out.getNamespaceURI();
        return ns != null ? ns : defaultNamespace;
    }

    public StreamContext getInboundContext() {
        return in;
    }

    public StreamContext getOutboundContext() {
        return out;
    }

    public Status getInboundStatus() {
        return inStatus;
    }

    public Status getOutboundStatus() {
        return outStatus;
    }

    public void connect(ChannelStreamSource s) throws StreamException {
        src = s;
        fire(change(true, CONNECTED), false);
        fire(change(false, CONNECTED), false);
    }

    public void disconnect() throws StreamException {
        src = null;
        StreamStatusEvent a = change(true, DISCONNECTED);
        StreamStatusEvent b = change(false, DISCONNECTED);
        fire(a, false);
        fire(b, false);
    }

    public void open() throws StreamException {
        openOutbound();
    }

    public void openOutbound() throws StreamException {
        StreamStatusEvent ev;
        synchronized (this) {
            if (outStatus.isOpened()) {
                return;
            }
            write("<?xml version='1.0'?>" + out.header());
            ev = change(false, OPENED);
        }
        fire(ev, false);
    }

    public void close() throws StreamException {
        closeOutbound();
    }

    public void closeOutbound() throws StreamException {
        StreamStatusEvent ev = null;
        synchronized (this) {
            if (outStatus.isOpened()) {
                write("</stream:stream>");
                ev = change(false, CLOSED);
            }
        }
        fire(ev, false);
    }

    public void drop() throws StreamException {
        dropInbound(false);
        dropOutbound(false);
    }

    public void dropInbound(boolean b) throws StreamException {
        synchronized (readLock) {
            text.setLength(0);
            scan = start = depth = 0;
            headerSeen = false;
            decoder.reset();
            in.reset();
            inScope = new HashMap();
        }
        if (inStatus.isConnected()) {
            fire(change(true, CONNECTED), true);
        }
    }

    public void dropOutbound(boolean b) throws StreamException {
        if (outStatus.isConnected()) {
            fire(change(false, CONNECTED), true);
        }
    }

    public void process() throws StreamException {
        synchronized (readLock) {
            ChannelStreamSource s = src;
            if (s == null) {
                return;
            }
            int n = 0;
            try {
                do {
                    n = s.read(bytes);
                    decode();
                } while (n > 0 && !s.isBlocking() && src == s);
            } catch (IOException e) {
                throw new StreamException("Read failed: " + e.getMessage(), e);
            }
            scan();
            if (n < 0 && src == s) {
                disconnect();
            }
        }
    }

    public void send(Packet p) throws StreamException {
        String xml = Serializer.write(p, out.scope());
        synchronized (this) {
            write(xml);
        }
        transferred(p, PacketEvent.SENT);
    }

    /** Writes s to the channel; the caller holds this object's lock. */
    private void write(String s) throws StreamException {
        ChannelStreamSource c = src;
        if (c == null) {
            throw new StreamException("Stream is not connected");
        }
        ByteBuffer bb = ByteBuffer.wrap(s.getBytes(StandardCharsets.UTF_8));
        try {
            while (bb.hasRemaining()) {
                if (c.write(bb) == 0) {
                    if (src != c) {
                        throw new StreamException("Stream disconnected while writing");
                    }
                    Thread.sleep(1);
                }
            }
        } catch (IOException e) {
            throw new StreamException("Write failed: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new StreamException("Interrupted while writing", e);
        }
    }

    private void decode() throws StreamException {
        bytes.flip();
        CoderResult r;
        do {
            r = decoder.decode(bytes, chars, false);
            chars.flip();
            text.append(chars);
            chars.clear();
            if (r.isError()) {
                throw new StreamException("Input is not UTF-8");
            }
        } while (r.isOverflow());
        bytes.compact();
    }

    /**
     * Consumes complete markup from text. Fields are updated before any event is fired, so a
     * listener may call process() or dropInbound() meanwhile.
     */
    private void scan() throws StreamException {
        while (scan < text.length()) {
            char c = text.charAt(scan);
            if (c != '<') {
                if (depth > 0) {
                    int lt = text.indexOf("<", scan);
                    scan = lt < 0 ? text.length() : lt;
                } else if (Character.isWhitespace(c)) {
                    start = ++scan;
                } else {
                    throw new StreamException("Text outside of a stanza");
                }
                continue;
            }
            String rest = text.substring(scan, Math.min(scan + 9, text.length()));
            if (rest.length() < 2) {
                break;
            }
            if (rest.charAt(1) == '?' || rest.charAt(1) == '!') {
                String close = rest.charAt(1) == '?' ? "?>" : rest.startsWith("<!--") ? "-->"
                        : rest.startsWith("<![CDATA[") && depth > 0 ? "]]>" : null;
                if (close == null) {
                    if (rest.length() < 9 && ("<!--".startsWith(rest) || "<![CDATA[".startsWith(rest))) {
                        break;
                    }
                    throw new StreamException("Markup not allowed in a stream: " + rest);
                }
                int end = text.indexOf(close, scan + 2);
                if (end < 0) {
                    break;
                }
                scan = end + close.length();
                if (depth == 0) {
                    start = scan;
                }
                continue;
            }
            int gt = tagEnd(scan + 1);
            if (gt < 0) {
                break;
            }
            int tag = scan;
            scan = gt + 1;
            if (rest.charAt(1) == '/') {
                if (depth == 0) {
                    start = scan;
                    fire(change(true, CLOSED), false);
                    closeOutbound();
                } else if (--depth == 0) {
                    received(text.substring(start, scan));
                }
            } else if (depth == 0 && !headerSeen) {
                header(text.substring(tag, scan));
            } else if (text.charAt(gt - 1) != '/') {
                depth++;
            } else if (depth == 0) {
                received(text.substring(start, scan));
            }
        }
        if (start > 0) {
            text.delete(0, start);
            scan -= start;
            start = 0;
        }
    }

    /** Index of the '>' ending the tag that starts before from, or -1. */
    private int tagEnd(int from) {
        char quote = 0;
        for (int i = from; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '>') {
                return i;
            }
        }
        return -1;
    }

    private Element parse(String xml) throws StreamException {
        if (parser == null) {
            parser = Importer.newBuilder();
        }
        try {
            return Importer.parse(parser, xml);
        } catch (Exception e) {
            throw new StreamException("Malformed XML: " + e.getMessage(), e);
        }
    }

    /** The peer's header: fills the inbound context, then reports it OPENED. */
    private void header(String tag) throws StreamException {
        headerSeen = true;
        start = scan;
        String qname = tag.substring(1).split("[\\s/>]", 2)[0];
        NamedNodeMap am = parse(tag + "</" + qname + ">").getAttributes();
        in.reset();
        for (int i = 0; i < am.getLength(); i++) {
            String n = am.item(i).getNodeName();
            String v = am.item(i).getNodeValue();
            if (n.equals("xmlns") || n.startsWith("xmlns:")) {
                in.addNamespace(n.length() == 5 ? null : n.substring(6), v);
            } else if (n.startsWith("xml:")) {
                in.attrs.put(new NSI(n.substring(4), Serializer.XML_NS), v);
            } else {
                in.setAttributeValue(n, v);
            }
        }
        inScope = in.scope();
        fire(change(true, OPENED), false);
    }

    /** A complete stream-level element: a packet whose parent is the inbound context. */
    private void received(String xml) throws StreamException {
        start = scan;
        ElementNode p = Importer.read(parse(xml), inScope, Packet.class, true);
        p.parent = in;
        transferred((Packet) p, PacketEvent.RECEIVED);
    }

    private void transferred(Packet p, PacketEvent.Type type) {
        boolean features = p instanceof StreamFeatureset;
        PacketEvent ev = features ? new StreamFeaturesEvent(this, type, (StreamFeatureset) p)
                : new PacketEvent(this, type, p);
        for (Iterator i = packetListeners.iterator(); i.hasNext();) {
            ((PacketListener) i.next()).packetTransferred(ev);
        }
        for (Iterator i = featuresListeners.iterator(); features && i.hasNext();) {
            ((StreamFeaturesListener) i.next()).featuresReported((StreamFeaturesEvent) ev);
        }
    }

    /** Sets a status; returns the event to fire, or null when it did not change. */
    private StreamStatusEvent change(boolean inbound, Status next) {
        Status prev;
        synchronized (statusLock) {
            prev = inbound ? inStatus : outStatus;
            if (prev == next) {
                return null;
            }
            if (inbound) {
                inStatus = next;
            } else {
                outStatus = next;
            }
        }
        return new StreamStatusEvent(this, inbound ? in : out, prev, next);
    }

    /** Tells status listeners; set events go to those that are StreamStatusSetListeners. */
    private void fire(StreamStatusEvent ev, boolean set) {
        for (Iterator i = statusListeners.iterator(); ev != null && i.hasNext();) {
            Object l = i.next();
            if (!set) {
                ((StreamStatusListener) l).statusChanged(ev);
            } else if (l instanceof StreamStatusSetListener) {
                ((StreamStatusSetListener) l).statusSet(ev);
            }
        }
    }

    public void addPacketListener(PacketListener l) {
        ((CopyOnWriteArrayList) packetListeners).addIfAbsent(l);
    }

    public void removePacketListener(PacketListener l) {
        packetListeners.remove(l);
    }

    public void addStreamStatusListener(StreamStatusListener l) {
        ((CopyOnWriteArrayList) statusListeners).addIfAbsent(l);
    }

    public void removeStreamStatusListener(StreamStatusListener l) {
        statusListeners.remove(l);
    }

    public void addStreamFeaturesListener(StreamFeaturesListener l) {
        ((CopyOnWriteArrayList) featuresListeners).addIfAbsent(l);
    }

    public void removeStreamFeaturesListener(StreamFeaturesListener l) {
        featuresListeners.remove(l);
    }
}
