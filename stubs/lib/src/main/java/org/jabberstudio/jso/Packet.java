// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso;

import java.util.List;

import net.outer_planes.jso.EnumValue;

/**
 * A top-level element of a stream.
 */
public interface Packet extends StreamElement {
    /** Value of the type attribute; one shared instance per known value. */
    public static class Type extends EnumValue {
        public Type(String value) {
            super(value);
        }
    }

    Type ERROR = new Type("error");

    JID getTo();

    /** Null removes the attribute. */
    void setTo(JID to);

    JID getFrom();

    void setFrom(JID from);

    void setID(String id);

    /** Null when the type attribute is absent. */
    Type getType();

    void setType(Type type);

    /** First child element in that namespace, or null. */
    Extension getExtension(String namespaceURI);

    List listExtensions(String namespaceURI);

    void addExtension(Extension ext);
}
