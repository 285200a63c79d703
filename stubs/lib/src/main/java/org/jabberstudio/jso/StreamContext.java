// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso;

/**
 * The stream:stream header of one direction, with its namespace declarations.
 * getNamespaceURI() is the default namespace declared on it.
 */
public interface StreamContext extends StreamElement {
    boolean isInbound();

    JID getTo();

    void setTo(JID j);

    JID getFrom();

    void setFrom(JID j);

    void setID(String id);

    void setVersion(String v);

    /** A null prefix is the default namespace. */
    void addNamespace(String prefix, String uri);

    void removeNamespace(String prefix, String uri);
}
