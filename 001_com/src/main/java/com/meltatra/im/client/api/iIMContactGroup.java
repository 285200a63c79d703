/*
 * Holds a group entry that can sit in several contact lists at once. It keeps its own list of
 * folders and mirrors every add or remove into the folder's entry list, so both sides stay in
 * step. Its id starts as the given gid, built with the session's server name as domain. Once
 * setiIMGroup binds a directory group, the id becomes that group's UID and the display name comes
 * from the group. Saving goes through the first folder, which hands the save to the session.
 */
package com.meltatra.im.client.api;

import com.meltatra.im.net.iIMGroup;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.PersonalStoreEntry;
import com.sun.im.service.PersonalStoreFolder;
import com.sun.im.service.util.StringUtility;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A directory group kept in contact lists, identified by its fully qualified id.
 */
public class iIMContactGroup implements PersonalStoreEntry {

    iIMSession _session;
    String _gid;
    String _displayName;
    iIMGroup _group;
    ArrayList _folders = new ArrayList();

    public iIMContactGroup(iIMSession session, String gid) {
        _session = session;
        // Only the id gets the server name as domain; the display name keeps the gid exactly as it
        // was passed in.
        _gid = StringUtility.appendDomainToAddress(gid, session.connectionFactory.getServerName());
        _displayName = gid;
    }

    void setiIMGroup(iIMGroup group) {
        _group = group;
        // After binding, getEntryId returns the group's UID, so iIMContactList.getEntry must be
        // given that UID to find this entry.
        _gid = group.getUID();
    }

    public String getEntryId() {
        return _gid;
    }

    public String getType() {
        return "group";
    }

    public String getDisplayName() {
        // The stored name is used only while no group is bound, so once bound, setDisplayName has
        // no visible effect.
        return _group == null ? _displayName : _group.getDisplayName();
    }

    public void setDisplayName(String name) {
        _displayName = name;
    }

    public Collection getFolders() {
        return _folders;
    }

    public void addToFolder(PersonalStoreFolder folder) {
        // The cast means only iIMContactList folders are accepted; any other folder type throws
        // ClassCastException after the folder was already added here.
        _folders.add(folder);
        ((iIMContactList) folder).addEntry(this);
    }

    public void removeFromFolder(PersonalStoreFolder folder) {
        ((iIMContactList) folder).removeEntry(this);
        _folders.remove(folder);
    }

    /**
     * Saved through its first folder.
     */
    public void save() throws CollaborationException {
        // An entry in no folder has no list to be saved with, so save refuses it.
        if (_folders.isEmpty()) {
            throw new CollaborationException("Entry not contained in any folder");
        }
        ((iIMContactList) _folders.get(0)).save();
    }

    public void remove() {
        // The loop runs backwards because removeFromFolder shrinks _folders during the loop. With
        // two folders, i=1 removes index 1, then i=0 removes index 0, and no index is skipped.
        for (int i = _folders.size() - 1; i >= 0; i--) {
            removeFromFolder((iIMContactList) _folders.get(i));
        }
    }
}
