// Stand-in for the XML stream object library the server was written against (no registry serves it).
package net.outer_planes.jso;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.StreamContext;
import org.jabberstudio.jso.StreamNamespace;

/**
 * A stream header: its attributes and namespace declarations (prefix to URI, "" for the
 * default). getNamespaceURI() is the declared default namespace.
 */
public class ContextNode extends ElementNode implements StreamContext {
    private final boolean inbound;
    private final Map decls = new LinkedHashMap();

    public ContextNode(boolean inbound) {
        super(null, new NSI("stream", Stanzas.STREAMS));
        this.inbound = inbound;
        prefix = "stream";
    }

    public boolean isInbound() {
        return inbound;
    }

    public String getNamespaceURI() {
        return (String) decls.get("");
    }

    public synchronized StreamNamespace getNamespaceByURI(String uri) {
        for (Iterator i = decls.entrySet().iterator(); i.hasNext();) {
            Map.Entry d = (Map.Entry) i.next();
            if (d.getValue().equals(uri)) {
                final String p = (String) d.getKey();
                return () -> p;
            }
        }
        return null;
    }

    public synchronized void addNamespace(String p, String uri) {
        decls.put(p == null ? "" : p, uri);
    }

    public synchronized void removeNamespace(String p, String uri) {
        decls.remove(p == null ? "" : p, uri);
    }

    /** A copy of the declarations, the scope for reading and writing stream content. */
    public synchronized Map scope() {
        return new HashMap(decls);
    }

    /** Forgets attributes and declarations, for a stream restart. */
    synchronized void reset() {
        decls.clear();
        attrs.clear();
    }

    public JID getTo() {
        return getJIDAttribute("to");
    }

    public void setTo(JID j) {
        setJIDAttribute("to", j);
    }

    public JID getFrom() {
        return getJIDAttribute("from");
    }

    public void setFrom(JID j) {
        setJIDAttribute("from", j);
    }

    public void setID(String id) {
        setAttributeValue("id", id);
    }

    public void setVersion(String v) {
        setAttributeValue("version", v);
    }

    /** The opening tag, with declarations and attributes. */
    synchronized String header() {
        StringBuilder sb = new StringBuilder("<stream:stream");
        for (Iterator i = decls.entrySet().iterator(); i.hasNext();) {
            Map.Entry d = (Map.Entry) i.next();
            String p = (String) d.getKey();
            sb.append(p.length() == 0 ? " xmlns" : " xmlns:" + p).append("=\"");
            Serializer.escape(sb, (String) d.getValue(), true);
            sb.append('"');
        }
        for (Iterator i = attrs.entrySet().iterator(); i.hasNext();) {
            Map.Entry a = (Map.Entry) i.next();
            NSI n = (NSI) a.getKey();
            sb.append(Serializer.XML_NS.equals(n.getNamespaceURI()) ? " xml:" : " ")
                .append(n.getLocalName()).append("=\"");
            Serializer.escape(sb, (String) a.getValue(), true);
            sb.append('"');
        }
        return sb.append('>').toString();
    }
}
