// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso;

import net.outer_planes.jso.EnumValue;

/**
 * A stanza error element.
 */
public interface PacketError extends StreamElement {
    public static class Type extends EnumValue {
        public Type(String value) {
            super(value);
        }
    }

    Type AUTH = new Type("auth");
    Type CANCEL = new Type("cancel");
    Type MODIFY = new Type("modify");

    void setText(String text);
}
