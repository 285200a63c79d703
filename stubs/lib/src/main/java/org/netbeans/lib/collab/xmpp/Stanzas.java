// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.xmpp;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jabberstudio.jso.StreamException;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StanzaError;
import org.jivesoftware.smack.packet.UnparsedIQ;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.util.StringUtils;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.netbeans.lib.collab.AuthenticationException;
import org.netbeans.lib.collab.CollaborationException;
import org.netbeans.lib.collab.ServiceUnavailableException;
import org.netbeans.lib.collab.TimeoutException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The helpers every service of the library shares: IQs whose child element is written and read as
 * XML text (for the protocols the server speaks in its own way: private storage, search, news),
 * reading XML into DOM elements, JIDs from strings, and the mapping of Smack failures to library
 * exceptions (a failure of the stream carries a JSO StreamException as its cause).
 */
final class Stanzas {

    static {
        // These namespaces are read as text here, so Smack must not parse their IQs.
        ProviderManager.removeIQProvider("query", "jabber:iq:private");
        ProviderManager.removeIQProvider("query", "jabber:iq:search");
        ProviderManager.removeIQProvider("pubsub", "http://jabber.org/protocol/pubsub");
        ProviderManager.removeIQProvider("pubsub", "http://jabber.org/protocol/pubsub#owner");
    }

    private Stanzas() {
    }

    /**
     * An IQ whose child element has the given name, namespace and inner XML.
     */
    static class RawIQ extends IQ {
        private final String _node;
        private final String _inner;

        RawIQ(String element, String namespace, String node, String inner) {
            super(element, namespace);
            _node = node;
            _inner = inner;
        }

        protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
            xml.optAttribute("node", _node);
            if (_inner == null || _inner.length() == 0) {
                xml.setEmptyElement();
            } else {
                xml.rightAngleBracket();
                xml.append(_inner);
            }
            return xml;
        }
    }

    /**
     * Sends an IQ of the given type with the child element &lt;element xmlns=namespace&gt;inner&lt;/element&gt;
     * and returns the child element of the result, or null when the result has none.
     */
    static Element query(XMPPConnection c, IQ.Type type, String to, String element, String namespace,
            String inner) throws CollaborationException {
        return query(c, type, to, element, namespace, null, inner);
    }

    /**
     * The same, the child element with a node attribute.
     */
    static Element query(XMPPConnection c, IQ.Type type, String to, String element, String namespace,
            String node, String inner) throws CollaborationException {
        RawIQ iq = new RawIQ(element, namespace, node, inner);
        iq.setType(type);
        if (to != null) {
            iq.setTo(jid(to));
        }
        IQ reply;
        try {
            reply = c.createStanzaCollectorAndSend(iq).nextResultOrThrow();
        } catch (Exception e) {
            throw failure(e);
        }
        String xml = (reply instanceof UnparsedIQ) ? ((UnparsedIQ) reply).getContent().toString()
                : (reply.getChildElementName() == null ? null : reply.getChildElementXML().toString());
        return xml == null ? null : parse(xml);
    }

    /**
     * Returns the element an extension writes.
     */
    static Element parse(ExtensionElement e) {
        return parse(e.toXML().toString());
    }

    static Element parse(String xml) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalArgumentException("Not XML: " + xml, e);
        }
    }

    /**
     * Returns the child elements of e with the given local name (all children for null).
     */
    static List children(Element e, String name) {
        List l = new ArrayList();
        if (e == null) {
            return l;
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(n.getLocalName()))) {
                l.add(n);
            }
        }
        return l;
    }

    /**
     * Returns the text of the first child element with the given name, or null.
     */
    static String text(Element e, String name) {
        List l = children(e, name);
        return l.isEmpty() ? null : ((Element) l.get(0)).getTextContent();
    }

    /**
     * Returns the attribute value, null when absent.
     */
    static String attr(Element e, String name) {
        return (e == null || !e.hasAttribute(name)) ? null : e.getAttribute(name);
    }

    static String escape(String s) {
        return s == null ? "" : StringUtils.escapeForXml(s).toString();
    }

    static Jid jid(String s) throws CollaborationException {
        try {
            return JidCreate.from(s);
        } catch (Exception e) {
            throw new CollaborationException("Bad address " + s + ": " + e.getMessage());
        }
    }

    /**
     * Returns uid with the domain appended when it has none; the domain and its subdomains (the
     * server's services and components) are left as they are.
     */
    static String qualify(String uid, String domain) {
        return (uid == null || uid.indexOf('@') >= 0 || uid.equals(domain) || uid.endsWith("." + domain)) ? uid
                : uid + "@" + domain;
    }

    /**
     * Sends a stanza, mapping a failure.
     */
    static void send(XMPPConnection c, Stanza s) throws CollaborationException {
        try {
            c.sendStanza(s);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /**
     * Maps a Smack failure to the library exception: a refused login to AuthenticationException, no
     * answer to TimeoutException, an error reply to CollaborationException (ServiceUnavailableException
     * for a service the server lacks), anything else as a failure of the stream, with a JSO
     * StreamException as its cause.
     */
    static CollaborationException failure(Exception e) {
        if (e instanceof CollaborationException) {
            return (CollaborationException) e;
        }
        if (e instanceof SASLErrorException) {
            return new AuthenticationException(e.getMessage());
        }
        if (e instanceof SmackException.NoResponseException) {
            return new TimeoutException(e.getMessage());
        }
        if (e instanceof XMPPException.XMPPErrorException) {
            StanzaError.Condition c = ((XMPPException.XMPPErrorException) e).getStanzaError().getCondition();
            if (c == StanzaError.Condition.service_unavailable || c == StanzaError.Condition.feature_not_implemented) {
                return new ServiceUnavailableException(c.toString());
            }
            return new CollaborationException(c.toString(), e);
        }
        if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
        return new CollaborationException(e.toString(), new StreamException(e.toString(), e));
    }
}
