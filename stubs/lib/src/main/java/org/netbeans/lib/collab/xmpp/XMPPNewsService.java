// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.xmpp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.netbeans.lib.collab.CollaborationException;
import org.netbeans.lib.collab.NewsChannelListener;
import org.w3c.dom.Element;

/**
 * News channels on the publish-subscribe service pubsub.&lt;domain&gt; (a destination
 * "node@pubsub.domain" names the node "node"): creating, subscribing, listing. A subscribed
 * channel's listener receives each published item as a message (the item's &lt;message&gt; child,
 * or its text as body) and each retracted item's id.
 */
public class XMPPNewsService {

    static final String PUBSUB = "http://jabber.org/protocol/pubsub";
    static final String EVENT = "http://jabber.org/protocol/pubsub#event";

    private final XMPPSession _session;
    private final Map _listeners = new ConcurrentHashMap();

    XMPPNewsService(XMPPSession session) {
        _session = session;
        session._conn.addSyncStanzaListener(this::process, new StanzaExtensionFilter("event", EVENT));
    }

    private String service(String domain) {
        return "pubsub." + (domain != null ? domain : _session._domain);
    }

    /**
     * Returns the node of "node", "node@pubsub.domain" or "pubsub.domain/node" (the server's own
     * form, in its events and listings).
     */
    static String node(String destination) {
        int at = destination.indexOf('@');
        String node = at < 0 ? destination : destination.substring(0, at);
        return node.substring(node.lastIndexOf('/') + 1);
    }

    /**
     * Returns the node attribute the server keeps: "pubsub.domain/node".
     */
    private String wire(String destination) {
        return Stanzas.escape(service(null) + "/" + node(destination));
    }

    private Element pubsub(IQ.Type type, String inner) throws CollaborationException {
        return Stanzas.query(_session._conn, type, service(null), "pubsub", PUBSUB, inner);
    }

    /**
     * Creates the channel (this user owns it) and subscribes to it. The others' access is the
     * node's configuration: 1 none (publishers, whitelist), 2 read (publishers, open), 4 or more
     * write (open, open).
     */
    public XMPPNewsChannel newNewsChannel(String destination, NewsChannelListener listener, int access)
            throws CollaborationException {
        String node = wire(destination);
        pubsub(IQ.Type.set, "<create node='" + node + "'/><configure/>");
        Stanzas.query(_session._conn, IQ.Type.set, service(null), "pubsub", PUBSUB + "#owner",
                "<configure node='" + node + "'><x xmlns='jabber:x:data' type='submit'>"
                + "<field var='pubsub#publish_model'><value>" + (access >= 4 ? "open" : "publishers") + "</value></field>"
                + "<field var='pubsub#subscription_model'><value>" + (access >= 2 ? "open" : "whitelist")
                + "</value></field></x></configure>");
        return getNewsChannel(destination, listener);
    }

    /**
     * Subscribes to the channel, its events going to listener; null when there is no such channel.
     */
    public XMPPNewsChannel getNewsChannel(String destination, NewsChannelListener listener)
            throws CollaborationException {
        String node = node(destination);
        try {
            pubsub(IQ.Type.set, "<subscribe node='" + wire(node) + "' jid='"
                    + Stanzas.escape(_session._conn.getUser().asBareJid().toString()) + "'/>");
        } catch (CollaborationException e) {
            if ("item-not-found".equals(e.getMessage())) {
                return null;
            }
            throw e;
        }
        if (listener != null) {
            _listeners.put(node, listener);
        }
        return new XMPPNewsChannel(node);
    }

    public Collection listNewsChannels(String domain) throws CollaborationException {
        return listNewsChannels(domain, 0);
    }

    /**
     * Returns the channels the service lists.
     */
    public Collection listNewsChannels(String domain, int access) throws CollaborationException {
        List l = new ArrayList();
        Element q = Stanzas.query(_session._conn, IQ.Type.get, service(domain), "query",
                "http://jabber.org/protocol/disco#items", null);
        for (Iterator i = Stanzas.children(q, "item").iterator(); i.hasNext();) {
            Element item = (Element) i.next();
            String node = Stanzas.attr(item, "node");
            l.add(new XMPPNewsChannel(node(node != null ? node : item.getAttribute("jid"))));
        }
        return l;
    }

    /**
     * Returns the channels this user is subscribed to.
     */
    public Collection getSubscribedNewsChannels(String domain) throws CollaborationException {
        List l = new ArrayList();
        Element q = Stanzas.query(_session._conn, IQ.Type.get, service(domain), "pubsub", PUBSUB, "<affiliations/>");
        for (Iterator a = Stanzas.children(q, "affiliations").iterator(); a.hasNext();) {
            for (Iterator i = Stanzas.children((Element) a.next(), null).iterator(); i.hasNext();) {
                Element e = (Element) i.next();
                if ("subscribed".equals(e.getAttribute("subscription"))) {
                    l.add(new XMPPNewsChannel(node(e.getAttribute("node"))));
                }
            }
        }
        return l;
    }

    private void process(Stanza s) {
        Element event = Stanzas.parse(s.getExtensionElement("event", EVENT));
        for (Iterator i = Stanzas.children(event, "items").iterator(); i.hasNext();) {
            Element items = (Element) i.next();
            NewsChannelListener l = (NewsChannelListener) _listeners.get(node(items.getAttribute("node")));
            if (l == null) {
                continue;
            }
            for (Iterator j = Stanzas.children(items, null).iterator(); j.hasNext();) {
                Element item = (Element) j.next();
                if (item.getLocalName().equals("retract")) {
                    l.onMessageRemoved(item.getAttribute("id"));
                } else {
                    l.onMessageAdded(message(item, s.getFrom() == null ? null : s.getFrom().toString()));
                }
            }
        }
    }

    private XMPPMessage message(Element item, String from) {
        XMPPMessage m = new XMPPMessage(_session, Stanzas.attr(item, "id"), null);
        m.setOriginator(from);
        List inner = Stanzas.children(item, "message");
        Element e = inner.isEmpty() ? item : (Element) inner.get(0);
        if (Stanzas.text(e, "subject") != null) {
            m.setHeader("subject", Stanzas.text(e, "subject"));
        }
        m.setContent(inner.isEmpty() ? item.getTextContent() : Stanzas.text(e, "body"), "text/plain");
        return m;
    }
}
