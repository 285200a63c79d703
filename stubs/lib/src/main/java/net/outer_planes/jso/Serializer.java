// Stand-in for the XML stream object library the server was written against (no registry serves it).
package net.outer_planes.jso;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.SerializedNodes;
import org.jabberstudio.jso.StreamNode;
import org.jabberstudio.jso.StreamText;

/**
 * Writes nodes as XML relative to a namespace scope (prefix to URI, "" for the default), so that
 * namespaces already declared, e.g. on a stream header, are not repeated. Elements without a
 * namespace are written unqualified and take the one in scope; SerializedNodes are written as
 * they are.
 */
public final class Serializer {
    static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

    private Serializer() {
    }

    /** The XML of node in scope (null for a standalone document). */
    public static String write(StreamNode node, Map scope) {
        StringBuilder sb = new StringBuilder();
        write(sb, node, scope == null ? new HashMap() : scope);
        return sb.toString();
    }

    private static void write(StringBuilder sb, StreamNode node, Map scope) {
        if (node instanceof SerializedNodes) {
            sb.append(((StreamText) node).getValue());
            return;
        }
        if (node instanceof StreamText) {
            escape(sb, ((StreamText) node).getValue(), false);
            return;
        }
        ElementNode e = (ElementNode) node;
        String ns = e.name.getNamespaceURI();
        String qname = e.name.getLocalName();
        Map inner = scope;
        StringBuilder decls = new StringBuilder();
        // a stanza routed from one kind of stream to another takes the content namespace of the
        // stream it is written to
        if (ns != null && !ns.equals(scope.get(""))
                && !(DataFactory.content(ns) && DataFactory.content(scope.get("")))) {
            String p = prefixOf(scope, ns);
            if (p != null) {
                qname = p + ":" + qname;
            } else {
                inner = declare(inner, scope, "", ns, decls);
            }
        }
        sb.append('<').append(qname);
        int at = sb.length();
        for (Iterator i = e.attrs.entrySet().iterator(); i.hasNext();) {
            Map.Entry a = (Map.Entry) i.next();
            NSI an = (NSI) a.getKey();
            String ans = an.getNamespaceURI();
            sb.append(' ');
            if (XML_NS.equals(ans)) {
                sb.append("xml:");
            } else if (ans != null) {
                String p = prefixOf(inner, ans);
                if (p == null) {
                    p = "ns" + inner.size();
                    inner = declare(inner, scope, p, ans, decls);
                }
                sb.append(p).append(':');
            }
            sb.append(an.getLocalName()).append("=\"");
            escape(sb, (String) a.getValue(), true);
            sb.append('"');
        }
        sb.insert(at, decls);
        if (e.children.isEmpty()) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        for (Iterator i = e.children.iterator(); i.hasNext();) {
            write(sb, (StreamNode) i.next(), inner);
        }
        sb.append("</").append(qname).append('>');
    }

    private static Map declare(Map inner, Map scope, String prefix, String ns, StringBuilder decls) {
        if (inner == scope) {
            inner = new HashMap(scope);
        }
        inner.put(prefix, ns);
        decls.append(prefix.length() == 0 ? " xmlns" : " xmlns:" + prefix).append("=\"");
        escape(decls, ns, true);
        decls.append('"');
        return inner;
    }

    /** A non-empty prefix bound to ns in scope, or null. */
    private static String prefixOf(Map scope, String ns) {
        for (Iterator i = scope.entrySet().iterator(); i.hasNext();) {
            Map.Entry d = (Map.Entry) i.next();
            if (ns.equals(d.getValue()) && ((String) d.getKey()).length() > 0) {
                return (String) d.getKey();
            }
        }
        return null;
    }

    static void escape(StringBuilder sb, String s, boolean attr) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append(attr ? "&quot;" : "\"");
                break;
            default:
                sb.append(c);
            }
        }
    }
}
