package com.sun.im.service;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Writing and reading the small XML documents of the presence, poll and conference event classes.
 */
final class Xml {

    private Xml() {
    }

    /**
     * Escapes text for use in element content and attribute values.
     */
    static String escape(String s) {
        // A null string throws NullPointerException.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            // Both quote characters are escaped, so the result fits an attribute value in either
            // kind of quotes.
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Parses a document and returns its root element.
     */
    static Element parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, getLocalName() returns null, and children() and text()
        // would find nothing.
        f.setNamespaceAware(true);
        // Any document with a DOCTYPE is rejected, so entity declarations from the input are never
        // processed. A parser without this feature throws here, and the exception passes to the
        // caller.
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        f.setExpandEntityReferences(false);
        return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    /**
     * Returns the child elements with the given local name.
     */
    static List children(Element e, String name) {
        List l = new ArrayList();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Only direct children are checked, by local name only, so prefixed and namespaced
            // elements match too.
            if (n instanceof Element && name.equals(n.getLocalName())) {
                l.add(n);
            }
        }
        return l;
    }

    /**
     * Returns the text of the first child element with the given local name, or null.
     */
    static String text(Element e, String name) {
        List l = children(e, name);
        // getTextContent joins all descendant text; an empty element gives "".
        return l.isEmpty() ? null : ((Element) l.get(0)).getTextContent();
    }
}
