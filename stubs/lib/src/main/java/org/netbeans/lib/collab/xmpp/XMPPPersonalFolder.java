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
 * A folder (a roster group): the contacts and directory groups filed under its name.
 */
public class XMPPPersonalFolder extends XMPPPersonalStoreEntry implements PersonalStoreFolder {

    /** The entries rename moved into this folder; the folder's save writes them. */
    final List _renamed = new ArrayList();

    XMPPPersonalFolder(XMPPPersonalStoreService service, String type, String name) {
        super(service, type, name, name);
    }

    public Collection getEntries() throws CollaborationException {
        return getEntries(null);
    }

    /**
     * Returns the entries of the given type (all for null) filed in this folder.
     */
    public Collection getEntries(String type) throws CollaborationException {
        Collection l = new ArrayList();
        for (Iterator i = _service.filed().iterator(); i.hasNext();) {
            XMPPPersonalStoreEntry e = (XMPPPersonalStoreEntry) i.next();
            if (e._folders.contains(_id) && (type == null || type.equals(e.getType()))) {
                l.add(e);
            }
        }
        return l;
    }

    public PersonalStoreEntry getEntry(String id) throws CollaborationException {
        for (Iterator i = getEntries().iterator(); i.hasNext();) {
            XMPPPersonalStoreEntry e = (XMPPPersonalStoreEntry) i.next();
            if (e.getEntryId().equals(id)) {
                return e;
            }
        }
        return null;
    }

    public boolean hasEntry(String id) {
        try {
            return getEntry(id) != null;
        } catch (CollaborationException e) {
            return false;
        }
    }

    /**
     * Renames the folder in every entry filed in it; the folder's save writes them.
     */
    public void rename(String name) {
        try {
            for (Iterator i = getEntries().iterator(); i.hasNext();) {
                XMPPPersonalStoreEntry e = (XMPPPersonalStoreEntry) i.next();
                e._folders.set(e._folders.indexOf(_id), name);
                _renamed.add(e);
            }
        } catch (CollaborationException e) {
            // nothing filed
        }
        _service.renamed(_id, name);
        _id = name;
        _displayName = name;
    }

    public int size() {
        try {
            return getEntries().size();
        } catch (CollaborationException e) {
            return 0;
        }
    }
}
