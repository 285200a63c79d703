// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.xmpp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.netbeans.lib.collab.CollaborationException;
import org.netbeans.lib.collab.PersonalStoreEntry;
import org.netbeans.lib.collab.PersonalStoreFolder;

/**
 * An entry of the personal store: its id (an address), type, display name and the folders it is
 * filed in (by name). save and remove write the store part the entry lives in.
 */
public class XMPPPersonalStoreEntry implements PersonalStoreEntry {

    final XMPPPersonalStoreService _service;
    final String _type;
    String _id;
    String _displayName;
    final List _folders = new ArrayList();

    XMPPPersonalStoreEntry(XMPPPersonalStoreService service, String type, String id, String displayName) {
        _service = service;
        _type = type;
        _id = id;
        _displayName = displayName;
    }

    public String getEntryId() {
        return _id;
    }

    public String getType() {
        return _type;
    }

    public String getDisplayName() {
        return _displayName != null ? _displayName : _id;
    }

    public void setDisplayName(String name) {
        _displayName = name;
    }

    /**
     * Returns the folders (XMPPPersonalFolder) the entry is filed in.
     */
    public Collection getFolders() {
        List l = new ArrayList();
        for (Iterator i = _folders.iterator(); i.hasNext();) {
            l.add(_service.folder((String) i.next()));
        }
        return l;
    }

    public void addToFolder(PersonalStoreFolder folder) throws CollaborationException {
        String name = ((XMPPPersonalFolder) folder).getDisplayName();
        if (!_folders.contains(name)) {
            _folders.add(name);
        }
    }

    public void removeFromFolder(PersonalStoreFolder folder) throws CollaborationException {
        _folders.remove(((XMPPPersonalFolder) folder).getDisplayName());
    }

    public void save() throws CollaborationException {
        _service.save(this);
    }

    public void remove() throws CollaborationException {
        _service.remove(this);
    }
}
