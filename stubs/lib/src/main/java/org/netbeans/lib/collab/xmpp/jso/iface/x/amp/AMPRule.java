// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.netbeans.lib.collab.xmpp.jso.iface.x.amp;

import net.outer_planes.jso.EnumValue;

import org.jabberstudio.jso.StreamElement;

/**
 * An advanced message processing rule: condition, value and action.
 */
public interface AMPRule extends StreamElement {
    public static class Action extends EnumValue {
        private final int code;

        public Action(String value, int code) {
            super(value);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /** What happens to the message: the value of a deliver condition. */
    public static class Disposition extends EnumValue {
        public Disposition(String value) {
            super(value);
        }
    }

    /** Matches the resource of a match-resource condition. */
    public static interface ResourceMatcher {
    }

    Action ALERT = new Action("alert", 1);
    Action DROP = new Action("drop", 2);
    Action ERROR = new Action("error", 3);
    Action NOTIFY = new Action("notify", 4);
    Action DEFER = new Action("defer", 5);

    Disposition DIRECT = new Disposition("direct");
    Disposition STORED = new Disposition("stored");
    Disposition NONE = new Disposition("none");

    Action getAction();
}
