// Stand-in for the XML stream object library the server was written against (no registry serves it).
package net.outer_planes.jso;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jabberstudio.jso.Extension;
import org.jabberstudio.jso.NSI;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Turns DOM elements into typed nodes, resolving namespaces itself from the xmlns attributes and
 * a starting scope (prefix to URI, "" for the default), so DOMs built without namespace support
 * work too. XML text is parsed with the JDK's parser first.
 */
public final class Importer {
    private static final DocumentBuilderFactory FACTORY = DocumentBuilderFactory.newInstance();

    private Importer() {
    }

    /** A parser that reports errors only by throwing. */
    static DocumentBuilder newBuilder() {
        try {
            DocumentBuilder db;
            synchronized (FACTORY) {
                db = FACTORY.newDocumentBuilder();
            }
            db.setErrorHandler(new DefaultHandler());
            return db;
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Parses one XML document to its root element. */
    static Element parse(DocumentBuilder db, String xml) throws Exception {
        return db.parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    /** Reads XML text in scope; malformed XML gives an IllegalArgumentException. */
    public static ElementNode read(String xml, Map scope) {
        try {
            return read(parse(newBuilder(), xml), scope, true);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Malformed XML: " + e.getMessage(), e);
        }
    }

    /** Converts el; top selects the registry of stream-level elements first. */
    public static ElementNode read(Element el, Map scope, boolean top) {
        return read(el, scope, top ? null : Extension.class, top);
    }

    /** Converts el to a node of class cls (null for any). */
    static ElementNode read(Element el, Map scope, Class cls, boolean top) {
        NamedNodeMap am = el.getAttributes();
        Map inner = scope;
        for (int i = 0; i < am.getLength(); i++) {
            String qn = am.item(i).getNodeName();
            if (qn.equals("xmlns") || qn.startsWith("xmlns:")) {
                if (inner == scope) {
                    inner = new HashMap(scope);
                }
                inner.put(qn.length() == 5 ? "" : qn.substring(6), am.item(i).getNodeValue());
            }
        }
        String prefix = prefixOf(el.getNodeName());
        String ns = el.getNamespaceURI() != null ? el.getNamespaceURI()
                : (String) inner.get(prefix == null ? "" : prefix);
        ElementNode n = DataFactory.create(new NSI(localOf(el.getNodeName()), ns), cls, top);
        n.prefix = prefix;
        for (int i = 0; i < am.getLength(); i++) {
            Attr a = (Attr) am.item(i);
            String qn = a.getNodeName();
            if (qn.equals("xmlns") || qn.startsWith("xmlns:")) {
                continue;
            }
            String p = prefixOf(qn);
            String ans = p == null ? null : "xml".equals(p) ? Serializer.XML_NS
                    : a.getNamespaceURI() != null ? a.getNamespaceURI() : (String) inner.get(p);
            n.attrs.put(new NSI(localOf(qn), ans), a.getValue());
        }
        StringBuilder text = null;
        for (Node c = el.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Text) {
                text = text == null ? new StringBuilder() : text;
                text.append(c.getNodeValue());
            } else if (c instanceof Element) {
                if (text != null) {
                    n.addText(text.toString());
                    text = null;
                }
                n.add(read((Element) c, inner, false));
            }
        }
        if (text != null) {
            n.addText(text.toString());
        }
        return n;
    }

    private static String prefixOf(String qname) {
        int c = qname.indexOf(':');
        return c < 0 ? null : qname.substring(0, c);
    }

    private static String localOf(String qname) {
        return qname.substring(qname.indexOf(':') + 1);
    }
}
