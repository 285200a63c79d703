// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An XML element with attributes and children; toString() is its XML.
 */
public interface StreamElement extends StreamNode {
    NSI getNSI();

    String getLocalName();

    /** Prefix the element was read with, or null. */
    String getNamespacePrefix();

    /** The declaration binding uri in scope of this element (up to the stream header), or null. */
    StreamNamespace getNamespaceByURI(String uri);

    String getAttributeValue(String name);

    /** Sets an attribute; a null value removes it. */
    void setAttributeValue(String name, String value);

    /** Snapshot map NSI to StreamAttribute. */
    Map getAttributes();

    String getID();

    /** Locale of an xml:lang declared on this element, or null. */
    Locale getDeclaredLocale();

    /** Appends a node (the node itself, now a child of this; adding a child again does nothing). */
    void add(StreamNode node);

    /** Appends a child with this local name in this element's namespace. */
    StreamElement addElement(String localName);

    StreamElement addElement(NSI name);

    StreamText addText(String text);

    void remove(StreamNode node);

    void clear();

    void clearElements();

    void clearElements(NSI name);

    void clearText();

    StreamElement getFirstElement();

    StreamElement getFirstElement(String localName);

    /** Null local name or namespace matches any. */
    StreamElement getFirstElement(String localName, String namespaceURI);

    StreamElement getFirstElement(NSI name);

    List listElements();

    List listElements(String localName);

    List listElements(String localName, String namespaceURI);

    List listElements(NSI name);

    List listNodes();

    /** Concatenated direct text, never null. */
    String normalizeText();

    String normalizeTrimText();
}
