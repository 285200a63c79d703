// Stand-in for the XML stream object library the server was written against (no registry serves it).
package net.outer_planes.jso;

import java.util.Iterator;
import java.util.List;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.x.core.AuthQuery;
import org.jabberstudio.jso.x.core.BindQuery;
import org.jabberstudio.jso.x.core.PrivacyItem;
import org.jabberstudio.jso.x.core.PrivacyList;
import org.jabberstudio.jso.x.core.PrivacyQuery;
import org.jabberstudio.jso.x.core.RosterItem;
import org.jabberstudio.jso.x.core.RosterQuery;
import org.jabberstudio.jso.x.core.SessionQuery;

/**
 * Node classes of the core protocol: auth, bind, session, roster and privacy.
 */
public final class CoreNodes {
    private CoreNodes() {
    }

    public static class AuthQueryNode extends ExtensionNode implements AuthQuery {
        public AuthQueryNode(StreamDataFactory sdf, NSI name) {
            super(sdf, name);
        }

        public String getUsername() {
            return getChildText("username");
        }

        public String getResource() {
            return getChildText("resource");
        }

        public void setResource(String r) {
            setChildText("resource", r);
        }

        public void setPassword(String p) {
            setChildText("password", p);
        }

        public String getField(String n) {
            return getChildText(n);
        }
    }

    public static class BindNode extends ExtensionNode implements BindQuery {
        public BindNode(StreamDataFactory sdf, NSI name) {
            super(sdf, name);
        }

        public String getResource() {
            return getChildText("resource");
        }

        public JID getJID() {
            String j = getChildText("jid");
            return j == null ? null : new JID(j.trim());
        }

        public void setJID(JID j) {
            setChildText("jid", j == null ? null : j.toString());
        }
    }

    public static class SessionNode extends ExtensionNode implements SessionQuery {
        public SessionNode(StreamDataFactory sdf, NSI name) {
            super(sdf, name);
        }
    }

    public static class RosterQueryNode extends ExtensionNode implements RosterQuery {
        public RosterQueryNode(StreamDataFactory sdf, NSI name) {
            super(sdf, name);
        }

        public RosterItem createItem(JID jid) {
            RosterItemNode item = new RosterItemNode(null, new NSI("item", effectiveNamespace()));
            item.setJIDAttribute("jid", jid);
            add(item);
            return item;
        }

        public RosterItem getItem(JID jid) {
            for (Iterator i = listElements("item").iterator(); i.hasNext();) {
                StreamElement e = (StreamElement) i.next();
                if (e instanceof RosterItem && jid.equals(((RosterItem) e).getJID())) {
                    return (RosterItem) e;
                }
            }
            return null;
        }
    }

    public static class RosterItemNode extends ExtensionNode implements RosterItem {
        private static final SubscriptionType[] TYPES = {NONE, TO, FROM, BOTH, REMOVE};

        public RosterItemNode(StreamDataFactory sdf, NSI name) {
            super(sdf, name);
        }

        public JID getJID() {
            return getJIDAttribute("jid");
        }

        public String getDisplayName() {
            return getAttributeValue("name");
        }

        public void setDisplayName(String n) {
            setAttributeValue("name", n);
        }

        public SubscriptionType getSubscription() {
            SubscriptionType t = (SubscriptionType) EnumValue.pick(getAttributeValue("subscription"), TYPES);
            return t == null ? NONE : t;
        }

        public void setSubscription(SubscriptionType t) {
            setAttributeValue("subscription", t == null ? null : t.toString());
        }

        public void addGroup(String g) {
            addElement("group").addText(g);
        }

        public List listGroups() {
            return listChildTexts(this, "group");
        }
    }

    public static class PrivacyQueryNode extends ExtensionNode implements PrivacyQuery {
        public PrivacyQueryNode(StreamDataFactory sdf, NSI name) {
            super(sdf, name);
        }

        private void setNamed(String local, String n) {
            clearElements(new NSI(local, null));
            addElement(local).setAttributeValue("name", n);
        }

        private String getNamed(String local) {
            StreamElement e = getFirstElement(local);
            return e == null ? null : e.getAttributeValue("name");
        }

        public String getActive() {
            return getNamed("active");
        }

        public void setActive(String n) {
            setNamed("active", n);
        }

        public boolean hasActive() {
            return getFirstElement("active") != null;
        }

        public String getDefault() {
            String d = getNamed("default");
            return d == null ? "" : d;
        }

        public void setDefault(String n) {
            setNamed("default", n);
        }

        public boolean hasDefault() {
            return getFirstElement("default") != null;
        }

        public void removeDefault() {
            clearElements(new NSI("default", null));
        }

        public PrivacyList getPrivacyList(String n) {
            for (Iterator i = listElements("list").iterator(); i.hasNext();) {
                StreamElement e = (StreamElement) i.next();
                if (n != null && n.equals(e.getAttributeValue("name"))) {
                    return (PrivacyList) e;
                }
            }
            return null;
        }

        public PrivacyList addPrivacyList(String n) {
            PrivacyList l = (PrivacyList) addElement("list");
            l.setAttributeValue("name", n);
            return l;
        }

        public List listPrivacyLists() {
            return listElements("list");
        }
    }

    public static class PrivacyListNode extends ExtensionNode implements PrivacyList {
        public PrivacyListNode(StreamDataFactory sdf, NSI name) {
            super(sdf, name);
        }

        public String getName() {
            return getAttributeValue("name");
        }

        public List listItems() {
            return listElements("item");
        }

        public PrivacyItem addItem(PrivacyItem.Action action) {
            PrivacyItem i = (PrivacyItem) addElement("item");
            i.setAttributeValue("action", action.toString());
            return i;
        }
    }

    public static class PrivacyItemNode extends ExtensionNode implements PrivacyItem {
        private static final Type[] TYPES = {JID, GROUP, SUBSCRIPTION};
        private static final Action[] ACTIONS = {ALLOW, DENY};
        private static final RosterItem.SubscriptionType[] SUBSCRIPTIONS =
            {RosterItem.NONE, RosterItem.TO, RosterItem.FROM, RosterItem.BOTH, RosterItem.REMOVE};

        public PrivacyItemNode(StreamDataFactory sdf, NSI name) {
            super(sdf, name);
        }

        public Type getType() {
            return (Type) EnumValue.pick(getAttributeValue("type"), TYPES);
        }

        public void setType(Type t) {
            setAttributeValue("type", t == null ? null : t.toString());
        }

        public Action getAction() {
            return (Action) EnumValue.pick(getAttributeValue("action"), ACTIONS);
        }

        public String getValue() {
            return getAttributeValue("value");
        }

        public void setValue(String v) {
            setAttributeValue("value", v);
        }

        public org.jabberstudio.jso.JID getJIDValue() {
            return getJIDAttribute("value");
        }

        public String getGroupValue() {
            return getValue();
        }

        public RosterItem.SubscriptionType getSubscriptionValue() {
            return (RosterItem.SubscriptionType) EnumValue.pick(getValue(), SUBSCRIPTIONS);
        }

        public int getOrder() {
            try {
                return Integer.parseInt(getAttributeValue("order"));
            } catch (RuntimeException e) {
                return 0;
            }
        }

        public void setOrder(int o) {
            setAttributeValue("order", Integer.toString(o));
        }

        private boolean applied(String local) {
            return getFirstElement(local) != null;
        }

        private void apply(String local, boolean b) {
            clearElements(new NSI(local, null));
            if (b) {
                addElement(local);
            }
        }

        public boolean isAppliedToIQ() {
            return applied("iq");
        }

        public void setAppliedToIQ(boolean b) {
            apply("iq", b);
        }

        public boolean isAppliedToMessage() {
            return applied("message");
        }

        public void setAppliedToMessage(boolean b) {
            apply("message", b);
        }

        public boolean isAppliedToPresenceIn() {
            return applied("presence-in");
        }

        public void setAppliedToPresenceIn(boolean b) {
            apply("presence-in", b);
        }

        public boolean isAppliedToPresenceOut() {
            return applied("presence-out");
        }

        public void setAppliedToPresenceOut(boolean b) {
            apply("presence-out", b);
        }
    }
}
