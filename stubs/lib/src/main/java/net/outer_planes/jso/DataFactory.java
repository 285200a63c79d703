// Stand-in for the XML stream object library the server was written against (no registry serves it).
package net.outer_planes.jso;

import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.outer_planes.jso.CoreNodes.*;
import net.outer_planes.jso.InfoNodes.*;
import net.outer_planes.jso.Stanzas.*;

import org.jabberstudio.jso.Extension;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.SerializedNodes;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamError;
import org.jabberstudio.jso.StreamText;
import org.netbeans.lib.collab.xmpp.jso.impl.x.amp.AMPExtensionNode;
import org.netbeans.lib.collab.xmpp.jso.impl.x.pubsub.PubSubEventNode;
import org.netbeans.lib.collab.xmpp.jso.impl.x.pubsub.PubSubQueryNode;

/**
 * Creates nodes, and holds the one registry from qualified name to node class. Stream-level
 * names and nested names are kept apart (starttls is a packet at stream level and a feature
 * inside stream:features); message, presence and iq in the client, server and component
 * namespaces are keyed without namespace. All instances share the registry.
 */
public class DataFactory implements StreamDataFactory {
    /** Makes a node for a name. */
    interface Maker {
        ElementNode make(NSI name);
    }

    private static final Map TOP = new ConcurrentHashMap();
    private static final Map NESTED = new ConcurrentHashMap();

    static {
        String sasl = "urn:ietf:params:xml:ns:xmpp-sasl";
        String tls = "urn:ietf:params:xml:ns:xmpp-tls";
        String db = "jabber:server:dialback";
        String ps = "http://jabber.org/protocol/pubsub";
        put(TOP, null, "message", n -> new MessageNode(null, n));
        put(TOP, null, "presence", n -> new PresenceNode(null, n));
        put(TOP, null, "iq", n -> new InfoQueryNode(null, n));
        put(TOP, Stanzas.STREAMS, "features", n -> new FeaturesetNode(null, n));
        put(TOP, Stanzas.STREAMS, "error", n -> new StreamErrorNode(null, n));
        put(TOP, sasl, "auth", n -> new SASLAuthNode(null, n));
        put(TOP, sasl, "failure", n -> new SASLFailureNode(null, n));
        put(TOP, sasl, "challenge", n -> new SASLNode(null, n));
        put(TOP, sasl, "response", n -> new SASLNode(null, n));
        put(TOP, sasl, "success", n -> new SASLNode(null, n));
        put(TOP, sasl, "abort", n -> new SASLNode(null, n));
        put(TOP, tls, "starttls", n -> new StartTLSNode(null, n));
        put(TOP, tls, "proceed", n -> new StartTLSNode(null, n));
        put(TOP, tls, "failure", n -> new StartTLSNode(null, n));
        put(TOP, db, "result", n -> new DialbackResultNode(null, n));
        put(TOP, db, "verify", n -> new DialbackVerifyNode(null, n));
        put(NESTED, null, "error", n -> new PacketErrorNode(null, n));
        put(NESTED, tls, "starttls", n -> new StartTLSFeatureNode(null, n));
        put(NESTED, sasl, "mechanisms", n -> new MechanismsNode(null, n));
        put(NESTED, "http://jabber.org/features/iq-auth", "auth", n -> new AuthFeatureNode(null, n));
        put(NESTED, "urn:ietf:params:xml:ns:xmpp-bind", "bind", n -> new BindNode(null, n));
        put(NESTED, "urn:ietf:params:xml:ns:xmpp-session", "session", n -> new SessionNode(null, n));
        put(NESTED, "jabber:iq:auth", "query", n -> new AuthQueryNode(null, n));
        put(NESTED, "jabber:iq:roster", "query", n -> new RosterQueryNode(null, n));
        put(NESTED, "jabber:iq:roster", "item", n -> new RosterItemNode(null, n));
        put(NESTED, "jabber:iq:privacy", "query", n -> new PrivacyQueryNode(null, n));
        put(NESTED, "jabber:iq:privacy", "list", n -> new PrivacyListNode(null, n));
        put(NESTED, "jabber:iq:privacy", "item", n -> new PrivacyItemNode(null, n));
        put(NESTED, "http://jabber.org/protocol/disco#info", "query", n -> new DiscoInfoNode(null, n));
        put(NESTED, "http://jabber.org/protocol/disco#info", "identity", n -> new DiscoIdentityNode(null, n));
        put(NESTED, "http://jabber.org/protocol/disco#items", "query", n -> new DiscoItemsNode(null, n));
        put(NESTED, "jabber:x:delay", "x", n -> new DelayNode(null, n));
        put(NESTED, "jabber:iq:time", "query", n -> new TimeNode(null, n));
        put(NESTED, "jabber:iq:version", "query", n -> new VersionNode(null, n));
        put(NESTED, "http://jabber.org/protocol/si", "si", n -> new SINode(null, n));
        put(NESTED, "http://jabber.org/protocol/si/profile/file-transfer", "file", n -> new FileTransferNode(null, n));
        put(NESTED, "jabber:x:data", "x", n -> new XDataFormNode(null, n));
        put(NESTED, "jabber:x:data", "field", n -> new XDataFieldNode(null, n));
        put(NESTED, "http://jabber.org/protocol/amp", "amp", n -> new AMPExtensionNode(null, n));
        put(NESTED, "http://jabber.org/protocol/amp", "rule", n -> new AMPExtensionNode.RuleNode(null, n));
        for (String ns : new String[] {ps, ps + "#owner"}) {
            put(NESTED, ns, "pubsub", n -> new PubSubQueryNode(null, n));
            put(NESTED, ns, "entities", n -> new PubSubQueryNode.EntityContainerNode(null, n));
            put(NESTED, ns, "affiliations", n -> new PubSubQueryNode.EntityContainerNode(null, n));
            put(NESTED, ns, "entity", n -> new PubSubQueryNode.EntityNode(null, n));
        }
        put(NESTED, ps, "retract", n -> new PubSubQueryNode.RetractNode(null, n));
        put(NESTED, ps + "#event", "event", n -> new PubSubEventNode(null, n));
        put(NESTED, ps + "#event", "items", n -> new PubSubEventNode.ItemsNode(null, n));
    }

    private static void put(Map m, String ns, String local, Maker mk) {
        m.put(new NSI(local, ns), mk);
    }

    /** Adds a name whose nodes are copies of prototype. */
    static void register(NSI name, StreamElement prototype) {
        NESTED.put(name, (Maker) n -> (ElementNode) prototype.copy(null));
    }

    /** Registry key: the content namespaces of the stream count as none. */
    private static NSI key(NSI name) {
        return content(name.getNamespaceURI()) ? new NSI(name.getLocalName(), null) : name;
    }

    /** Whether ns is a content namespace of a stream (client, server or component). */
    static boolean content(Object ns) {
        return "jabber:client".equals(ns) || "jabber:server".equals(ns) || "jabber:component:accept".equals(ns);
    }

    /**
     * A node for name: of cls when that is a concrete class, else of the registered class (the
     * stream-level one first when top) that is an instance of cls, else a plain node.
     */
    static ElementNode create(NSI name, Class cls, boolean top) {
        if (cls != null && !cls.isInterface() && !Modifier.isAbstract(cls.getModifiers())) {
            try {
                return (ElementNode) cls.getConstructor(StreamDataFactory.class, NSI.class).newInstance(null, name);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot create " + cls.getName(), e);
            }
        }
        NSI k = key(name);
        Maker[] makers = top ? new Maker[] {(Maker) TOP.get(k), (Maker) NESTED.get(k)}
                : new Maker[] {(Maker) NESTED.get(k), (Maker) TOP.get(k)};
        for (int i = 0; i < makers.length; i++) {
            ElementNode n = makers[i] == null ? null : makers[i].make(name);
            if (n != null && (cls == null || cls.isInstance(n))) {
                return n;
            }
        }
        ElementNode[] plain = top && cls == null ? new ElementNode[] {new PacketNode(null, name)}
                : new ElementNode[] {new ExtensionNode(null, name), new PacketNode(null, name), new FeatureNode(null, name)};
        for (int i = 0; i < plain.length; i++) {
            if (cls == null || cls.isInstance(plain[i])) {
                return plain[i];
            }
        }
        throw new IllegalArgumentException("No node class for " + name + " implementing " + cls.getName());
    }

    public Packet createPacketNode(NSI name) {
        return createPacketNode(name, null);
    }

    public Packet createPacketNode(NSI name, Class cls) {
        return (Packet) create(name, cls == null ? Packet.class : cls, true);
    }

    public StreamElement createElementNode(NSI name) {
        return create(name, null, false);
    }

    public StreamElement createElementNode(NSI name, Class cls) {
        return create(name, cls, false);
    }

    public Extension createExtensionNode(NSI name) {
        return createExtensionNode(name, null);
    }

    public Extension createExtensionNode(NSI name, Class cls) {
        return (Extension) create(name, cls == null ? Extension.class : cls, false);
    }

    public PacketError createPacketError(PacketError.Type type, String condition) {
        PacketError e = new PacketErrorNode(null, new NSI("error", null));
        e.setAttributeValue("type", type.toString());
        e.addElement(new NSI(condition, Stanzas.STANZA_ERRORS));
        return e;
    }

    public StreamError createStreamError(String condition) {
        StreamError e = new StreamErrorNode(null, new NSI("error", Stanzas.STREAMS));
        e.addElement(new NSI(condition, Stanzas.STREAM_ERRORS));
        return e;
    }

    public StreamText createText(String text) {
        return new TextNode(text);
    }

    public SerializedNodes createSerializedNodes(String xml) {
        return new TextNode.Serialized(xml);
    }

    public NSI createNSI(String localName, String namespaceURI) {
        return new NSI(localName, namespaceURI);
    }
}
