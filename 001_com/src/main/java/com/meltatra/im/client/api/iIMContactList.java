/*
 * Implements a named folder of contact and group entries that belong to one owner. Entries are not
 * added directly: the entries' own addToFolder and removeFromFolder call the package-private
 * addEntry and removeEntry. Lookups by type or by id scan the list in order. Save and remove hand
 * the work to the session along with _owner, where null stands for the session's own user.
 * Identity is the name alone, so rename and setDisplayName both change equals and hashCode.
 */
package com.meltatra.im.client.api;

import com.meltatra.im.net.iIMUser;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.PersonalStoreEntry;
import com.sun.im.service.PersonalStoreFolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * A contact list (folder) of contacts and groups, stored in its owner's settings. Two lists are
 * equal when their names are.
 */
public class iIMContactList implements PersonalStoreFolder {

    iIMSession _session;
    String _name;
    iIMUser _owner;
    ArrayList _entries = new ArrayList();

    /**
     * @param owner the user the list belongs to, null for the session's own user
     */
    public iIMContactList(iIMSession session, String displayName, iIMUser owner) {
        _session = session;
        _name = displayName;
        _owner = owner;
    }

    void addEntry(PersonalStoreEntry e) {
        // contains uses the entries' equals, so adding the same entry twice leaves it in the list
        // once.
        if (!_entries.contains(e)) {
            _entries.add(e);
        }
    }

    void removeEntry(PersonalStoreEntry e) {
        _entries.remove(e);
    }

    public Collection getEntries() {
        // This returns the internal list itself, so any change a caller makes to it changes the
        // folder.
        return _entries;
    }

    public Collection getEntries(String type) {
        ArrayList l = new ArrayList();
        // Builds a new list on each call. The type must match exactly: "group" selects
        // iIMContactGroup entries, and an unknown type gives an empty list.
        for (Iterator i = _entries.iterator(); i.hasNext();) {
            PersonalStoreEntry e = (PersonalStoreEntry) i.next();
            if (e.getType().equals(type)) {
                l.add(e);
            }
        }
        return l;
    }

    /**
     * @param id the fully qualified id of a contact or group
     */
    public PersonalStoreEntry getEntry(String id) {
        for (Iterator i = _entries.iterator(); i.hasNext();) {
            PersonalStoreEntry e = (PersonalStoreEntry) i.next();
            // The first entry with an exactly equal id wins. Group ids are fully qualified, so a
            // bare gid does not match.
            if (e.getEntryId().equals(id)) {
                return e;
            }
        }
        // No match gives null, which is what hasEntry tests for.
        return null;
    }

    public boolean hasEntry(String id) {
        return getEntry(id) != null;
    }

    public void rename(String name) {
        _name = name;
    }

    public int size() {
        return _entries.size();
    }

    public String getEntryId() {
        // The list's name doubles as its entry id and as its display name.
        return _name;
    }

    public String getType() {
        return "book";
    }

    public String getDisplayName() {
        return _name;
    }

    public void setDisplayName(String name) {
        _name = name;
    }

    public Collection getFolders() {
        // A contact list is top-level: it has no parent folders, so this gives null rather than an
        // empty collection.
        return null;
    }

    public void addToFolder(PersonalStoreFolder folder) throws CollaborationException {
        throw new CollaborationException("A contact list is not kept in folders");
    }

    public void removeFromFolder(PersonalStoreFolder folder) throws CollaborationException {
        throw new CollaborationException("A contact list is not kept in folders");
    }

    public void save() throws CollaborationException {
        // The save goes to the session with the owner, not with this list.
        _session.save(_owner);
    }

    public void remove() throws CollaborationException {
        _session.removeContactList(this, _owner);
    }

    public boolean equals(Object o) {
        // Only the names are compared. Two lists with the same name but different entries are
        // equal.
        return o instanceof iIMContactList && ((iIMContactList) o)._name.equals(_name);
    }

    public int hashCode() {
        return _name.hashCode();
    }
}
