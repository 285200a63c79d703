// Stand-in for the XML stream object library the server was written against (no registry serves it).
package net.outer_planes.jso;

import java.util.Base64;
import java.util.Iterator;
import java.util.Locale;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamError;
import org.jabberstudio.jso.StreamFeature;
import org.jabberstudio.jso.StreamFeatureset;
import org.jabberstudio.jso.dialback.DialbackResult;
import org.jabberstudio.jso.dialback.DialbackVerify;
import org.jabberstudio.jso.sasl.SASLAuthPacket;
import org.jabberstudio.jso.sasl.SASLFailurePacket;
import org.jabberstudio.jso.sasl.SASLMechanismsFeature;
import org.jabberstudio.jso.sasl.SASLPacket;
import org.jabberstudio.jso.tls.StartTLSFeature;
import org.jabberstudio.jso.tls.StartTLSPacket;
import org.jabberstudio.jso.x.core.AuthStreamFeature;

/**
 * The stanza, stream-level and stream feature node classes.
 */
public final class Stanzas {
    static final String STREAMS = "http://etherx.jabber.org/streams";
    static final String STREAM_ERRORS = "urn:ietf:params:xml:ns:xmpp-streams";
    static final String STANZA_ERRORS = "urn:ietf:params:xml:ns:xmpp-stanzas";

    private Stanzas() {
    }

    /** Text of the first child named local without xml:lang, else of the first one; or null. */
    static String text(ElementNode e, String local) {
        StreamElement first = null;
        for (Iterator i = e.listElements(local).iterator(); i.hasNext();) {
            StreamElement c = (StreamElement) i.next();
            if (c.getDeclaredLocale() == null) {
                return c.normalizeText();
            }
            first = first == null ? c : first;
        }
        return first == null ? null : first.normalizeText();
    }

    /** Text of the first child named local whose xml:lang is l, or null. */
    static String text(ElementNode e, String local, Locale l) {
        for (Iterator i = e.listElements(local).iterator(); i.hasNext();) {
            StreamElement c = (StreamElement) i.next();
            if (l == null ? c.getDeclaredLocale() == null : l.equals(c.getDeclaredLocale())) {
                return c.normalizeText();
            }
        }
        return null;
    }

    /** Replaces the children named name by one holding text (none for null text). */
    static void setText(ElementNode e, NSI name, String text) {
        e.clearElements(name);
        if (text != null) {
            e.addElement(name).addText(text);
        }
    }

    public static class MessageNode extends PacketNode implements Message {
        public MessageNode(StreamDataFactory sdf, NSI name) {
            super(sdf, name);
        }

        public String getSubject() {
            return text(this, "subject");
        }

        public String getSubject(Locale l) {
            return text(this, "subject", l);
        }

        public void setSubject(String s) {
            setChildText("subject", s);
        }

        public String getBody() {
            return text(this, "body");
        }

        public String getBody(Locale l) {
            return text(this, "body", l);
        }

        public void setBody(String s) {
            setChildText("body", s);
        }

        public String getThread() {
            return text(this, "thread");
        }

        public void setThread(String s) {
            setChildText("thread", s);
        }
    }

    public static class PresenceNode extends PacketNode implements Presence {
        public PresenceNode(StreamDataFactory sdf, NSI name) {
            super(sdf, name);
        }

        public String getShow() {
            return text(this, "show");
        }

        public void setShow(String s) {
            setChildText("show", s);
        }

        public String getStatus() {
            return text(this, "status");
        }

        public String getStatus(Locale l) {
            return text(this, "status", l);
        }

        public void setStatus(String s) {
            setChildText("status", s);
        }

        public int getPriority() {
            String p = getChildText("priority");
            try {
                return p == null ? 0 : Integer.parseInt(p.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        public void setPriority(int p) {
            setChildText("priority", Integer.toString(p));
        }

        public boolean hasPriority() {
            return getFirstElement("priority") != null;
        }
    }

    public static class InfoQueryNode extends PacketNode implements InfoQuery {
        public InfoQueryNode(StreamDataFactory sdf, NSI name) {
            super(sdf, name);
        }
    }

    public static class PacketErrorNode extends ExtensionNode implements PacketError {
        public PacketErrorNode(StreamDataFactory sdf, NSI name) {
            super(sdf, name);
        }

        public void setText(String t) {
            Stanzas.setText(this, new NSI("text", STANZA_ERRORS), t);
        }
    }

    public static class StreamErrorNode extends PacketNode implements StreamError {
        public StreamErrorNode(StreamDataFactory sdf, NSI name) {
            super(sdf, name);
        }

        public void setText(String t) {
            Stanzas.setText(this, new NSI("text", STREAM_ERRORS), t);
        }
    }

    public static class FeaturesetNode extends PacketNode implements StreamFeatureset {
        public FeaturesetNode(StreamDataFactory sdf, NSI name) {
            super(sdf, name);
        }

        public StreamFeature getFeature(String namespaceURI) {
            StreamElement e = getFirstElement(null, namespaceURI);
            return e instanceof StreamFeature ? (StreamFeature) e : null;
        }
    }

    /** A stream feature of no typed kind. */
    public static class FeatureNode extends ExtensionNode implements StreamFeature {
        public FeatureNode(StreamDataFactory sdf, NSI name) {
            super(sdf, name);
        }
    }

    public static class AuthFeatureNode extends FeatureNode implements AuthStreamFeature {
        public AuthFeatureNode(StreamDataFactory sdf, NSI name) {
            super(sdf, name);
        }
    }

    public static class StartTLSFeatureNode extends FeatureNode implements StartTLSFeature {
        public StartTLSFeatureNode(StreamDataFactory sdf, NSI name) {
            super(sdf, name);
        }

        public boolean isRequired() {
            return getFirstElement("required") != null;
        }
    }

    public static class MechanismsNode extends FeatureNode implements SASLMechanismsFeature {
        public MechanismsNode(StreamDataFactory sdf, NSI name) {
            super(sdf, name);
        }

        public void addMechanismName(String m) {
            addElement("mechanism").addText(m);
        }
    }

    public static class StartTLSNode extends PacketNode implements StartTLSPacket {
        public StartTLSNode(StreamDataFactory sdf, NSI name) {
            super(sdf, name);
        }
    }

    public static class SASLNode extends PacketNode implements SASLPacket {
        private static final Action[] ACTIONS = {AUTHENTICATE, CHALLENGE, RESPONSE, SUCCESS, FAILURE, ABORT};

        public SASLNode(StreamDataFactory sdf, NSI name) {
            super(sdf, name);
        }

        public Action getAction() {
            return (Action) EnumValue.pick(getLocalName(), ACTIONS);
        }

        public byte[] getData() {
            String t = normalizeTrimText();
            return Base64.getMimeDecoder().decode(t.equals("=") ? "" : t);
        }

        public void setData(byte[] d) {
            clearText();
            if (d != null && d.length > 0) {
                addText(Base64.getEncoder().encodeToString(d));
            }
        }
    }

    public static class SASLAuthNode extends SASLNode implements SASLAuthPacket {
        public SASLAuthNode(StreamDataFactory sdf, NSI name) {
            super(sdf, name);
        }

        public String getMechanismName() {
            return getAttributeValue("mechanism");
        }
    }

    public static class SASLFailureNode extends SASLNode implements SASLFailurePacket {
        public SASLFailureNode(StreamDataFactory sdf, NSI name) {
            super(sdf, name);
        }

        public void setCondition(String c) {
            clearElements();
            addElement(new NSI(c, NAMESPACE));
        }
    }

    /** db:result or db:verify: the key is the text. */
    public static class DialbackNode extends PacketNode {
        public DialbackNode(StreamDataFactory sdf, NSI name) {
            super(sdf, name);
        }

        public String getKey() {
            return normalizeTrimText();
        }

        public void setKey(String k) {
            clearText();
            addText(k);
        }
    }

    public static class DialbackResultNode extends DialbackNode implements DialbackResult {
        public DialbackResultNode(StreamDataFactory sdf, NSI name) {
            super(sdf, name);
        }
    }

    public static class DialbackVerifyNode extends DialbackNode implements DialbackVerify {
        public DialbackVerifyNode(StreamDataFactory sdf, NSI name) {
            super(sdf, name);
        }
    }
}
