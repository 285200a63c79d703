// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.x.core;

import net.outer_planes.jso.EnumValue;

import org.jabberstudio.jso.StreamElement;

/**
 * A privacy list item; the applied-to flags are its message, iq, presence-in and presence-out
 * children.
 */
public interface PrivacyItem extends StreamElement {
    public static class Type extends EnumValue {
        public Type(String value) {
            super(value);
        }
    }

    public static class Action extends EnumValue {
        public Action(String value) {
            super(value);
        }
    }

    Type JID = new Type("jid");
    Type GROUP = new Type("group");
    Type SUBSCRIPTION = new Type("subscription");
    Action ALLOW = new Action("allow");
    Action DENY = new Action("deny");

    /** Null when untyped. */
    Type getType();

    void setType(Type t);

    Action getAction();

    String getValue();

    void setValue(String v);

    org.jabberstudio.jso.JID getJIDValue();

    String getGroupValue();

    RosterItem.SubscriptionType getSubscriptionValue();

    int getOrder();

    void setOrder(int o);

    boolean isAppliedToIQ();

    void setAppliedToIQ(boolean b);

    boolean isAppliedToMessage();

    void setAppliedToMessage(boolean b);

    boolean isAppliedToPresenceIn();

    void setAppliedToPresenceIn(boolean b);

    boolean isAppliedToPresenceOut();

    void setAppliedToPresenceOut(boolean b);
}
