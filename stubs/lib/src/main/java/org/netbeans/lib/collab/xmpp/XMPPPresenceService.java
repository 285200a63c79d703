// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.xmpp;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Stanza;
import org.netbeans.lib.collab.CollaborationException;
import org.netbeans.lib.collab.Presence;
import org.netbeans.lib.collab.PresenceServiceListener;
import org.w3c.dom.Element;

/**
 * Presence: publishing (a presence document's first tuple gives the show and status: OPEN =
 * available, AWAY = away, IDLE = xa, BUSY = dnd, CLOSED = unavailable, the note = status text),
 * subscriptions, and the presence of contacts as last received (kept here before the listeners
 * hear of it: the roster takes it in later, on a thread of its own). Room presence is the
 * conference service's.
 */
public class XMPPPresenceService {

    static final String PIDF = "urn:ietf:params:xml:ns:pidf";

    private final XMPPSession _session;
    private final List _listeners = new CopyOnWriteArrayList();
    private final Map _last = new ConcurrentHashMap();

    XMPPPresenceService(XMPPSession session) {
        _session = session;
        session._conn.addSyncStanzaListener(this::process, StanzaTypeFilter.PRESENCE);
    }

    /**
     * Makes listener the only listener (none for null).
     */
    public void initialize(PresenceServiceListener listener) throws CollaborationException {
        _listeners.clear();
        if (listener != null) {
            _listeners.add(listener);
        }
    }

    public void addPresenceServiceListener(PresenceServiceListener listener) {
        _listeners.add(listener);
    }

    public void removePresenceServiceListener(PresenceServiceListener listener) {
        _listeners.remove(listener);
    }

    public void subscribe(String jid) throws CollaborationException {
        send(jid, org.jivesoftware.smack.packet.Presence.Type.subscribe);
    }

    public void subscribe(String[] jids) throws CollaborationException {
        for (int i = 0; i < jids.length; i++) {
            subscribe(jids[i]);
        }
    }

    public void unsubscribe(String jid) throws CollaborationException {
        send(jid, org.jivesoftware.smack.packet.Presence.Type.unsubscribe);
    }

    public void unsubscribe(String[] jids) throws CollaborationException {
        for (int i = 0; i < jids.length; i++) {
            unsubscribe(jids[i]);
        }
    }

    /**
     * Withdraws the subscriber's permission to see this user's presence.
     */
    public void cancel(String jid) throws CollaborationException {
        send(jid, org.jivesoftware.smack.packet.Presence.Type.unsubscribed);
    }

    /**
     * Grants a subscription request.
     */
    public void authorize(String jid) throws CollaborationException {
        send(jid, org.jivesoftware.smack.packet.Presence.Type.subscribed);
    }

    private void send(String jid, org.jivesoftware.smack.packet.Presence.Type type) throws CollaborationException {
        org.jivesoftware.smack.packet.Presence p = new org.jivesoftware.smack.packet.Presence(type);
        p.setTo(Stanzas.jid(Stanzas.qualify(jid, _session._domain)));
        Stanzas.send(_session._conn, p);
    }

    /**
     * Broadcasts the user's presence.
     */
    public void publish(Presence presence) throws CollaborationException {
        publish(presence, null);
    }

    /**
     * Sends the user's presence to one requestor only (to all for null).
     */
    public void publish(Presence presence, String requestor) throws CollaborationException {
        Element tuple = (Element) Stanzas.children(Stanzas.parse(presence.toString()), "tuple").get(0);
        Element status = (Element) Stanzas.children(tuple, "status").get(0);
        String basic = Stanzas.text(status, "basic");
        org.jivesoftware.smack.packet.Presence p = new org.jivesoftware.smack.packet.Presence(
                "CLOSED".equals(basic) ? org.jivesoftware.smack.packet.Presence.Type.unavailable
                        : org.jivesoftware.smack.packet.Presence.Type.available);
        p.setMode("AWAY".equals(basic) ? org.jivesoftware.smack.packet.Presence.Mode.away
                : "IDLE".equals(basic) ? org.jivesoftware.smack.packet.Presence.Mode.xa
                : "BUSY".equals(basic) ? org.jivesoftware.smack.packet.Presence.Mode.dnd
                : org.jivesoftware.smack.packet.Presence.Mode.available);
        p.setStatus(Stanzas.text(tuple, "note"));
        if (requestor != null) {
            p.setTo(Stanzas.jid(Stanzas.qualify(requestor, _session._domain)));
        }
        Stanzas.send(_session._conn, p);
    }

    /**
     * Returns the last presence received from jid (CLOSED when none).
     */
    public Presence fetchPresence(String jid) throws CollaborationException {
        String bare = Stanzas.qualify(jid, _session._domain);
        return document(bare, last(bare));
    }

    org.jivesoftware.smack.packet.Presence last(String bare) {
        Object p = _last.get(bare);
        return p != null ? (org.jivesoftware.smack.packet.Presence) p
                : new org.jivesoftware.smack.packet.Presence(org.jivesoftware.smack.packet.Presence.Type.unavailable);
    }

    public Presence[] fetchPresence(String[] jids) throws CollaborationException {
        Presence[] p = new Presence[jids.length];
        for (int i = 0; i < jids.length; i++) {
            p[i] = fetchPresence(jids[i]);
        }
        return p;
    }

    private void process(Stanza s) {
        org.jivesoftware.smack.packet.Presence p = (org.jivesoftware.smack.packet.Presence) s;
        if (p.getFrom() == null || p.hasExtension("x", "http://jabber.org/protocol/muc#user")) {
            return;
        }
        String from = p.getFrom().asBareJid().toString();
        if (p.getType() == org.jivesoftware.smack.packet.Presence.Type.available
                || p.getType() == org.jivesoftware.smack.packet.Presence.Type.unavailable) {
            _last.put(from, p);
        }
        Presence doc = document(from, p);
        for (Iterator i = _listeners.iterator(); i.hasNext();) {
            PresenceServiceListener l = (PresenceServiceListener) i.next();
            switch (p.getType()) {
            case available:
            case unavailable:
                l.onPresence(doc);
                break;
            case subscribe:
                l.onSubscribeRequest(doc);
                break;
            case subscribed:
                l.onSubscribed(doc);
                break;
            case unsubscribe:
                l.onUnsubscribe(doc);
                break;
            case unsubscribed:
                l.onUnsubscribed(doc);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Writes an XMPP presence as a presence document with one tuple.
     */
    static Presence document(String entity, org.jivesoftware.smack.packet.Presence p) {
        String basic = "OPEN";
        if (p.getType() == org.jivesoftware.smack.packet.Presence.Type.unavailable) {
            basic = "CLOSED";
        } else if (p.getMode() == org.jivesoftware.smack.packet.Presence.Mode.away) {
            basic = "AWAY";
        } else if (p.getMode() == org.jivesoftware.smack.packet.Presence.Mode.xa) {
            basic = "IDLE";
        } else if (p.getMode() == org.jivesoftware.smack.packet.Presence.Mode.dnd) {
            basic = "BUSY";
        }
        String e = Stanzas.escape(entity);
        StringBuffer sb = new StringBuffer("<presence xmlns=\"" + PIDF + "\" entity=\"" + e + "\">");
        sb.append("<tuple id=\"t0\"><status><basic>").append(basic).append("</basic></status>");
        sb.append("<contact>").append(e).append("</contact>");
        if (p.getStatus() != null) {
            sb.append("<note>").append(Stanzas.escape(p.getStatus())).append("</note>");
        }
        return new Presence(sb.append("</tuple></presence>").toString());
    }
}
