// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.x.core;

import java.util.List;

import net.outer_planes.jso.EnumValue;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.StreamElement;

/**
 * A roster item.
 */
public interface RosterItem extends StreamElement {
    public static class SubscriptionType extends EnumValue {
        public SubscriptionType(String value) {
            super(value);
        }
    }

    SubscriptionType NONE = new SubscriptionType("none");
    SubscriptionType TO = new SubscriptionType("to");
    SubscriptionType FROM = new SubscriptionType("from");
    SubscriptionType BOTH = new SubscriptionType("both");
    SubscriptionType REMOVE = new SubscriptionType("remove");

    JID getJID();

    String getDisplayName();

    void setDisplayName(String n);

    /** NONE when absent. */
    SubscriptionType getSubscription();

    void setSubscription(SubscriptionType t);

    void addGroup(String g);

    /** New list of the group names. */
    List listGroups();
}
