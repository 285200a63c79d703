// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.xmpp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterGroup;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.netbeans.lib.collab.CollaborationException;
import org.netbeans.lib.collab.CollaborationPrincipal;
import org.netbeans.lib.collab.PersonalStoreEntry;
import org.netbeans.lib.collab.PersonalStoreServiceListener;
import org.netbeans.lib.collab.ServiceUnavailableException;
import org.w3c.dom.Element;

/**
 * The user's personal store, where the server keeps it: contacts ("contact") are roster items and
 * folders (any other type name, e.g. "book") roster groups; directory groups ("group") the
 * private sunldapgrp data; room bookmarks ("conference") private storage:bookmarks; the profile
 * ("profile") the private sunmsgr data; gateways ("gateway") the server's disco items of category
 * gateway. Search types: 0 the pattern as given, 1 containing, 2 starting with, 3 ending with it;
 * users are searched with jabber:iq:search, rooms among the items of muc.&lt;domain&gt;. Changes of
 * the roster reach the listeners as events.
 */
public class XMPPPersonalStoreService {

    static final String PRIVATE = "jabber:iq:private";
    static final String LDAPGROUPS = "sun:xmpp:ldapgroups";
    static final String PROPERTIES = "sun:xmpp:properties";
    static final String BOOKMARKS = "storage:bookmarks";

    final XMPPSession _session;
    private final List _listeners = new CopyOnWriteArrayList();
    private final Map _folders = new LinkedHashMap();
    private List _groups;
    private List _bookmarks;
    private XMPPPersonalProfile _profile;

    XMPPPersonalStoreService(XMPPSession session) {
        _session = session;
        roster().addRosterListener(new RosterListener() {
            public void entriesAdded(Collection addresses) {
                event(XMPPPersonalStoreEvent.ADDED, addresses);
            }

            public void entriesUpdated(Collection addresses) {
                event(XMPPPersonalStoreEvent.MODIFIED, addresses);
            }

            public void entriesDeleted(Collection addresses) {
                event(XMPPPersonalStoreEvent.REMOVED, addresses);
            }

            public void presenceChanged(org.jivesoftware.smack.packet.Presence presence) {
            }
        });
    }

    private void event(String type, Collection addresses) {
        List ids = new ArrayList();
        for (Iterator i = addresses.iterator(); i.hasNext();) {
            ids.add(i.next().toString());
        }
        XMPPPersonalStoreEvent e = new XMPPPersonalStoreEvent(type, ids);
        for (Iterator i = _listeners.iterator(); i.hasNext();) {
            ((PersonalStoreServiceListener) i.next()).onEvent(e);
        }
    }

    private Roster roster() {
        return Roster.getInstanceFor(_session._conn);
    }

    /**
     * Makes listener the only listener (none for null).
     */
    public void initialize(PersonalStoreServiceListener listener) throws CollaborationException {
        _listeners.clear();
        if (listener != null) {
            _listeners.add(listener);
        }
    }

    public void addPersonalStoreServiceListener(PersonalStoreServiceListener listener) {
        _listeners.add(listener);
    }

    public void removePersonalStoreServiceListener(PersonalStoreServiceListener listener) {
        _listeners.remove(listener);
    }

    static boolean isFolder(String type) {
        return !"contact".equals(type) && !"group".equals(type) && !"conference".equals(type)
                && !"profile".equals(type) && !"gateway".equals(type);
    }

    public PersonalStoreEntry getEntry(String type, String id) throws CollaborationException {
        if (isFolder(type)) {
            folders();
            return (PersonalStoreEntry) _folders.get(id);
        }
        String qualified = "contact".equals(type) || "group".equals(type) ? Stanzas.qualify(id, _session._domain) : id;
        for (Iterator i = getEntries(type).iterator(); i.hasNext();) {
            XMPPPersonalStoreEntry e = (XMPPPersonalStoreEntry) i.next();
            if (qualified.equals(e.getEntryId())) {
                return e;
            }
        }
        return null;
    }

    public PersonalStoreEntry getEntry(CollaborationPrincipal principal, String type, String id)
            throws CollaborationException {
        throw new ServiceUnavailableException("another user's store cannot be read");
    }

    public Collection getEntries(String type) throws CollaborationException {
        if ("contact".equals(type)) {
            return contacts();
        } else if ("group".equals(type)) {
            return new ArrayList(groups());
        } else if ("conference".equals(type)) {
            return new ArrayList(bookmarks());
        } else if ("profile".equals(type)) {
            List l = new ArrayList();
            l.add(getProfile());
            return l;
        } else if ("gateway".equals(type)) {
            return gateways();
        }
        return getFolders(type);
    }

    /**
     * Returns the folders: the roster's groups, the folders of directory groups and the folders
     * made since.
     */
    public Collection getFolders(String type) throws CollaborationException {
        folders();
        return new ArrayList(_folders.values());
    }

    public Collection getFolders(CollaborationPrincipal principal, String type) throws CollaborationException {
        throw new ServiceUnavailableException("another user's store cannot be read");
    }

    private void folders() throws CollaborationException {
        for (Iterator i = filed().iterator(); i.hasNext();) {
            for (Iterator f = ((XMPPPersonalStoreEntry) i.next())._folders.iterator(); f.hasNext();) {
                folder((String) f.next());
            }
        }
        for (Iterator i = roster().getGroups().iterator(); i.hasNext();) {
            folder(((RosterGroup) i.next()).getName());
        }
    }

    synchronized XMPPPersonalFolder folder(String name) {
        XMPPPersonalFolder f = (XMPPPersonalFolder) _folders.get(name);
        if (f == null) {
            _folders.put(name, f = new XMPPPersonalFolder(this, "book", name));
        }
        return f;
    }

    synchronized void renamed(String from, String to) {
        _folders.put(to, _folders.remove(from));
    }

    /**
     * Returns the entries that can be filed in folders: contacts and directory groups.
     */
    Collection filed() throws CollaborationException {
        Collection l = contacts();
        l.addAll(groups());
        return l;
    }

    private Collection contacts() throws CollaborationException {
        Roster r = roster();
        try {
            if (!r.isLoaded()) {
                r.reloadAndWait();
            }
        } catch (Exception e) {
            throw Stanzas.failure(e);
        }
        List l = new ArrayList();
        for (Iterator i = r.getEntries().iterator(); i.hasNext();) {
            RosterEntry re = (RosterEntry) i.next();
            XMPPPersonalContact c = new XMPPPersonalContact(this, re.getJid().toString(), re.getName());
            for (Iterator g = re.getGroups().iterator(); g.hasNext();) {
                c._folders.add(((RosterGroup) g.next()).getName());
            }
            RosterPacket.ItemType t = re.getType();
            c._outbound = (t == RosterPacket.ItemType.to || t == RosterPacket.ItemType.both)
                    ? XMPPPersonalContact.SUBSCRIPTION_GRANTED : re.isSubscriptionPending()
                    ? XMPPPersonalContact.SUBSCRIPTION_PENDING : XMPPPersonalContact.SUBSCRIPTION_NONE;
            c._inbound = (t == RosterPacket.ItemType.from || t == RosterPacket.ItemType.both)
                    ? XMPPPersonalContact.SUBSCRIPTION_GRANTED : XMPPPersonalContact.SUBSCRIPTION_NONE;
            l.add(c);
        }
        return l;
    }

    private Element getPrivate(String element, String namespace) throws CollaborationException {
        Element q = Stanzas.query(_session._conn, IQ.Type.get, null, "query", PRIVATE,
                "<" + element + " xmlns='" + namespace + "'/>");
        List l = Stanzas.children(q, element);
        return l.isEmpty() ? null : (Element) l.get(0);
    }

    private void setPrivate(String element, String namespace, String inner) throws CollaborationException {
        Stanzas.query(_session._conn, IQ.Type.set, null, "query", PRIVATE,
                "<" + element + " xmlns='" + namespace + "'>" + inner + "</" + element + ">");
    }

    private synchronized List groups() throws CollaborationException {
        if (_groups == null) {
            _groups = new ArrayList();
            for (Iterator i = Stanzas.children(getPrivate("sunldapgrp", LDAPGROUPS), "ldapgroup").iterator(); i.hasNext();) {
                Element e = (Element) i.next();
                XMPPPersonalGroup g = new XMPPPersonalGroup(this, e.getAttribute("jid"), Stanzas.attr(e, "name"));
                for (Iterator f = Stanzas.children(e, "group").iterator(); f.hasNext();) {
                    g._folders.add(((Element) f.next()).getTextContent());
                }
                _groups.add(g);
            }
        }
        return _groups;
    }

    private synchronized List bookmarks() throws CollaborationException {
        if (_bookmarks == null) {
            _bookmarks = new ArrayList();
            for (Iterator i = Stanzas.children(getPrivate("storage", BOOKMARKS), "conference").iterator(); i.hasNext();) {
                Element e = (Element) i.next();
                _bookmarks.add(new XMPPPersonalConference(this, e.getAttribute("jid"), Stanzas.attr(e, "name")));
            }
        }
        return _bookmarks;
    }

    private Collection gateways() throws CollaborationException {
        List l = new ArrayList();
        Element items = Stanzas.query(_session._conn, IQ.Type.get, _session._domain, "query",
                "http://jabber.org/protocol/disco#items", null);
        for (Iterator i = Stanzas.children(items, "item").iterator(); i.hasNext();) {
            Element item = (Element) i.next();
            XMPPPersonalGateway g = new XMPPPersonalGateway(this, item.getAttribute("jid"), Stanzas.attr(item, "name"));
            try {
                if (g.getService() != null) {
                    l.add(g);
                }
            } catch (CollaborationException e) {
                // an item that does not answer is no gateway
            }
        }
        return l;
    }

    /**
     * Makes a new entry; its save stores it (a folder exists once something is filed in it).
     */
    public PersonalStoreEntry createEntry(String type, String displayName) throws CollaborationException {
        if ("contact".equals(type)) {
            return new XMPPPersonalContact(this, Stanzas.qualify(displayName, _session._domain), displayName);
        } else if ("group".equals(type)) {
            return new XMPPPersonalGroup(this, Stanzas.qualify(displayName, _session._domain), displayName);
        } else if ("conference".equals(type)) {
            return new XMPPPersonalConference(this, null, displayName);
        } else if ("profile".equals(type)) {
            return getProfile();
        } else if ("gateway".equals(type)) {
            throw new CollaborationException("Gateways are the server's");
        }
        return folder(displayName);
    }

    public PersonalStoreEntry createEntry(CollaborationPrincipal principal, String type, String displayName)
            throws CollaborationException {
        throw new ServiceUnavailableException("another user's store cannot be written");
    }

    public CollaborationPrincipal[] searchPrincipals(int type, String pattern) throws CollaborationException {
        return searchPrincipals(type, pattern, Integer.MAX_VALUE);
    }

    /**
     * Searches the user directory (jabber:iq:search), at most max results: type 0 the pattern as
     * nick (user id), the other types as name (first), where the server honours '*'.
     */
    public CollaborationPrincipal[] searchPrincipals(int type, String pattern, int max) throws CollaborationException {
        String field = type == 0 ? "nick" : "first";
        Element q = Stanzas.query(_session._conn, IQ.Type.set, _session._domain, "query", "jabber:iq:search",
                "<" + field + ">" + Stanzas.escape(wildcard(type, pattern)) + "</" + field + ">");
        List l = new ArrayList();
        for (Iterator i = Stanzas.children(q, "item").iterator(); i.hasNext() && l.size() < max;) {
            Element item = (Element) i.next();
            String name = Stanzas.text(item, "nick");
            String first = Stanzas.text(item, "first"), last = Stanzas.text(item, "last");
            if (first != null || last != null) {
                name = ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
            }
            l.add(new XMPPPrincipal(item.getAttribute("jid"), name));
        }
        return (CollaborationPrincipal[]) l.toArray(new CollaborationPrincipal[l.size()]);
    }

    static String wildcard(int type, String pattern) {
        switch (type) {
        case 1:
            return "*" + pattern + "*";
        case 2:
            return pattern + "*";
        case 3:
            return "*" + pattern;
        default:
            return pattern;
        }
    }

    public PersonalStoreEntry[] search(int type, String pattern, String entryType) throws CollaborationException {
        return search(type, pattern, entryType, Integer.MAX_VALUE);
    }

    /**
     * Finds rooms ("conference", by address or name), users ("contact") or groups ("group") not
     * necessarily in the store; at most max of them.
     */
    public PersonalStoreEntry[] search(int type, String pattern, String entryType, int max)
            throws CollaborationException {
        List l = new ArrayList();
        if ("conference".equals(entryType)) {
            String re = wildcard(type, pattern).replace(".", "\\.").replace("*", ".*");
            Element items = Stanzas.query(_session._conn, IQ.Type.get, "muc." + _session._domain, "query",
                    "http://jabber.org/protocol/disco#items", null);
            for (Iterator i = Stanzas.children(items, "item").iterator(); i.hasNext() && l.size() < max;) {
                Element item = (Element) i.next();
                String jid = item.getAttribute("jid");
                String name = Stanzas.attr(item, "name");
                if (jid.matches(re) || jid.substring(0, Math.max(0, jid.indexOf('@'))).matches(re)
                        || name != null && name.matches(re)) {
                    l.add(new XMPPPersonalConference(this, jid, name));
                }
            }
        } else if ("contact".equals(entryType) || "group".equals(entryType)) {
            CollaborationPrincipal[] p = searchPrincipals(type, pattern, max);
            for (int i = 0; i < p.length; i++) {
                l.add("group".equals(entryType)
                        ? (XMPPPersonalStoreEntry) new XMPPPersonalGroup(this, p[i].toString(), ((XMPPPrincipal) p[i]).getDisplayName())
                        : new XMPPPersonalContact(this, p[i].toString(), ((XMPPPrincipal) p[i]).getDisplayName()));
            }
        }
        return (PersonalStoreEntry[]) l.toArray(new PersonalStoreEntry[l.size()]);
    }

    public synchronized PersonalStoreEntry getProfile() throws CollaborationException {
        if (_profile == null) {
            _profile = new XMPPPersonalProfile(this, _session.getPrincipal().toString());
            for (Iterator i = Stanzas.children(getPrivate("sunmsgr", PROPERTIES), "property").iterator(); i.hasNext();) {
                Element e = (Element) i.next();
                Set values = new LinkedHashSet();
                for (Iterator v = Stanzas.children(e, "value").iterator(); v.hasNext();) {
                    values.add(((Element) v.next()).getTextContent());
                }
                _profile._properties.put(e.getAttribute("name"), values);
            }
        }
        return _profile;
    }

    public PersonalStoreEntry getProfile(CollaborationPrincipal principal) throws CollaborationException {
        throw new ServiceUnavailableException("another user's profile cannot be read");
    }

    /**
     * Writes the directory groups, bookmarks and profile read or changed so far.
     */
    public synchronized void save() throws CollaborationException {
        if (_groups != null) {
            writeGroups();
        }
        if (_bookmarks != null) {
            writeBookmarks();
        }
        if (_profile != null) {
            writeProfile();
        }
    }

    synchronized void save(XMPPPersonalStoreEntry e) throws CollaborationException {
        if (e instanceof XMPPPersonalContact) {
            try {
                roster().createItem(Stanzas.jid(e._id).asBareJid(), e._displayName,
                        (String[]) e._folders.toArray(new String[e._folders.size()]));
            } catch (Exception x) {
                throw Stanzas.failure(x);
            }
        } else if (e instanceof XMPPPersonalGroup) {
            replace(groups(), e);
            writeGroups();
        } else if (e instanceof XMPPPersonalConference) {
            replace(bookmarks(), e);
            writeBookmarks();
        } else if (e instanceof XMPPPersonalProfile) {
            writeProfile();
        } else if (e instanceof XMPPPersonalFolder) {
            List l = new ArrayList(((XMPPPersonalFolder) e)._renamed);
            ((XMPPPersonalFolder) e)._renamed.clear();
            l.addAll(((XMPPPersonalFolder) e).getEntries());
            for (Iterator i = l.iterator(); i.hasNext();) {
                save((XMPPPersonalStoreEntry) i.next());
            }
        }
    }

    private static void replace(List l, XMPPPersonalStoreEntry e) {
        for (Iterator i = l.iterator(); i.hasNext();) {
            if (((XMPPPersonalStoreEntry) i.next()).getEntryId().equals(e.getEntryId())) {
                i.remove();
            }
        }
        l.add(e);
    }

    synchronized void remove(XMPPPersonalStoreEntry e) throws CollaborationException {
        if (e instanceof XMPPPersonalContact) {
            try {
                RosterEntry re = roster().getEntry(Stanzas.jid(e._id).asBareJid());
                if (re != null) {
                    roster().removeEntry(re);
                }
            } catch (Exception x) {
                throw Stanzas.failure(x);
            }
        } else if (e instanceof XMPPPersonalGroup) {
            groups().remove(e);
            writeGroups();
        } else if (e instanceof XMPPPersonalConference) {
            bookmarks().remove(e);
            writeBookmarks();
        } else if (e instanceof XMPPPersonalProfile) {
            ((XMPPPersonalProfile) e)._properties.clear();
            writeProfile();
        } else if (e instanceof XMPPPersonalFolder) {
            for (Iterator i = ((XMPPPersonalFolder) e).getEntries().iterator(); i.hasNext();) {
                XMPPPersonalStoreEntry f = (XMPPPersonalStoreEntry) i.next();
                f._folders.remove(e._id);
                save(f);
            }
            _folders.remove(e._id);
        }
    }

    private void writeGroups() throws CollaborationException {
        StringBuffer sb = new StringBuffer();
        for (Iterator i = _groups.iterator(); i.hasNext();) {
            XMPPPersonalGroup g = (XMPPPersonalGroup) i.next();
            sb.append("<ldapgroup name='").append(Stanzas.escape(g.getDisplayName())).append("' jid='")
                    .append(Stanzas.escape(g._id)).append("'>");
            for (Iterator f = g._folders.iterator(); f.hasNext();) {
                sb.append("<group>").append(Stanzas.escape((String) f.next())).append("</group>");
            }
            sb.append("</ldapgroup>");
        }
        setPrivate("sunldapgrp", LDAPGROUPS, sb.toString());
    }

    private void writeBookmarks() throws CollaborationException {
        StringBuffer sb = new StringBuffer();
        for (Iterator i = _bookmarks.iterator(); i.hasNext();) {
            XMPPPersonalConference c = (XMPPPersonalConference) i.next();
            sb.append("<conference name='").append(Stanzas.escape(c.getDisplayName())).append("' jid='")
                    .append(Stanzas.escape(c._id)).append("'/>");
        }
        setPrivate("storage", BOOKMARKS, sb.toString());
    }

    private void writeProfile() throws CollaborationException {
        StringBuffer sb = new StringBuffer();
        for (Iterator i = _profile._properties.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            sb.append("<property name='").append(Stanzas.escape((String) e.getKey())).append("'>");
            for (Iterator v = ((Set) e.getValue()).iterator(); v.hasNext();) {
                sb.append("<value>").append(Stanzas.escape((String) v.next())).append("</value>");
            }
            sb.append("</property>");
        }
        setPrivate("sunmsgr", PROPERTIES, sb.toString());
    }
}
