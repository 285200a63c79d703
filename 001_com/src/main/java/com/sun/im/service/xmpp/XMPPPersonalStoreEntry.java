/*
 * Base adapter for the personal store wrappers. It holds a library entry and forwards the common
 * entry operations to it. Folder arguments are unwrapped through Delegation to the library folders
 * they wrap. Folders returned to callers are rewrapped through ReflectUtil, and library exceptions
 * are rethrown as their service-side delegators. getDelegatedObject exposes the wrapped entry so
 * other adapters can unwrap this one.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.Delegation;
import com.sun.im.service.PersonalStoreEntry;
import com.sun.im.service.PersonalStoreFolder;
import com.sun.im.service.util.ReflectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class XMPPPersonalStoreEntry implements PersonalStoreEntry, Delegation {
    
    /**
     * Assigned once in the constructor. Subclasses keep their own typed reference to the same
     * object.
     */
    private org.netbeans.lib.collab.xmpp.XMPPPersonalStoreEntry _entry;
    /** Creates a new instance of XMPPPersonalStoreEntry */
    public XMPPPersonalStoreEntry(org.netbeans.lib.collab.xmpp.XMPPPersonalStoreEntry entry) {
        _entry = entry;
    }

    public void addToFolder(PersonalStoreFolder folder) throws CollaborationException {
        try {
            // The folder must implement Delegation and wrap a library PersonalStoreFolder, or a
            // ClassCastException occurs before the library is called. A null folder fails with
            // NullPointerException at getDelegatedObject.
            _entry.addToFolder((org.netbeans.lib.collab.PersonalStoreFolder)((Delegation)folder).getDelegatedObject());
        } catch (org.netbeans.lib.collab.CollaborationException ce) {
            throw (CollaborationException)ReflectUtil.getDelegatorObject(ce);
        }
    }
    
    public String getDisplayName() {
        return _entry.getDisplayName();
    }
    
    public String getType() {
        return _entry.getType();
    }
    
    public String getEntryId() {
        return _entry.getEntryId();
    }
    
    /**
     * Builds a new list of service-side folders on every call, and null from the library stays
     * null. An entry filed in two library folders, for example, yields a two-element list of their
     * wrappers.
     */
    public Collection getFolders() {
        Collection newList;
        Collection folders = _entry.getFolders();
        if (folders != null) {
            newList = new ArrayList();
            Iterator itr = folders.iterator();
            while (itr.hasNext()) {
                newList.add(ReflectUtil.getDelegatorObject(itr.next()));
            }
            return newList;
        }
        return null;
    }
    
    public void setDisplayName(String name) {
        _entry.setDisplayName(name);
    }
    
    public void remove() throws CollaborationException {
        try {
            _entry.remove();
        } catch (org.netbeans.lib.collab.CollaborationException ce) {
            throw (CollaborationException)ReflectUtil.getDelegatorObject(ce);
        }
    }

    public void removeFromFolder(PersonalStoreFolder folder) throws CollaborationException {
        try {
            // Unwraps the folder the same way addToFolder does, so the same type requirements and
            // null failure apply.
            _entry.removeFromFolder((org.netbeans.lib.collab.PersonalStoreFolder)((Delegation)folder).getDelegatedObject());
        } catch (org.netbeans.lib.collab.CollaborationException ce) {
            throw (CollaborationException)ReflectUtil.getDelegatorObject(ce);
        }
    }
    
    public void save() throws CollaborationException {
        try {
            _entry.save();
        } catch (org.netbeans.lib.collab.CollaborationException ce) {
            throw (CollaborationException)ReflectUtil.getDelegatorObject(ce);
        }

    }
    
    // The wrapped library entry
    public Object getDelegatedObject() {
        return _entry;
    }
}
