// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.x.xdata;

import java.util.List;

import net.outer_planes.jso.EnumValue;

import org.jabberstudio.jso.Extension;
import org.jabberstudio.jso.NSI;

/**
 * A data form.
 */
public interface XDataForm extends Extension {
    public static class Type extends EnumValue {
        public Type(String value) {
            super(value);
        }
    }

    NSI NAME = new NSI("x", "jabber:x:data");
    Type FORM = new Type("form");
    Type SUBMIT = new Type("submit");
    Type RESULT = new Type("result");
    Type CANCEL = new Type("cancel");

    Type getType();

    void setType(Type t);

    XDataField addField(String var, XDataField.Type type);

    XDataField getField(String var);

    String getFieldValue(String var);

    List listFieldValues(String var);

    List listFields();
}
