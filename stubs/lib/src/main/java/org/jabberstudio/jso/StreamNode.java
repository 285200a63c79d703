// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso;

/**
 * A child node: element, text or serialized XML.
 */
public interface StreamNode extends StreamObject {
    /** Namespace of an element; null for text or when created without one. */
    String getNamespaceURI();
}
