// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.x.xdata;

import java.util.List;

import net.outer_planes.jso.EnumValue;

import org.jabberstudio.jso.StreamElement;

/**
 * A data form field.
 */
public interface XDataField extends StreamElement {
    public static class Type extends EnumValue {
        public Type(String value) {
            super(value);
        }
    }

    Type BOOLEAN = new Type("boolean");
    Type HIDDEN = new Type("hidden");
    Type JID_MULTI = new Type("jid-multi");
    Type JID_SINGLE = new Type("jid-single");
    Type LIST_MULTI = new Type("list-multi");
    Type LIST_SINGLE = new Type("list-single");
    Type TEXT_SINGLE = new Type("text-single");

    String getVar();

    Type getType();

    void setLabel(String l);

    /** First value, or null. */
    String getValue();

    /** Replaces the values; null leaves none. */
    void setValue(String v);

    void setBooleanValue(boolean b);

    void addValue(String v);

    void clearValues();

    List listValues();

    void addOption(String v);

    void clearOptions();
}
