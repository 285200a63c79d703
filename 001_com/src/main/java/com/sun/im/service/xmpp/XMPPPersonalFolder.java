/*
 * Adapts a library folder to PersonalStoreFolder. Entry lookups ask the library folder, then swap
 * each library entry for its delegator object from ReflectUtil, so callers receive service-side
 * entries. Library exceptions are converted the same way. hasEntry, rename and size pass straight
 * through without conversion.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.PersonalStoreEntry;
import com.sun.im.service.PersonalStoreFolder;
import com.sun.im.service.util.ReflectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class XMPPPersonalFolder  extends XMPPPersonalStoreEntry
    implements PersonalStoreFolder {
    
    private org.netbeans.lib.collab.xmpp.XMPPPersonalFolder _f;
    
    /** Creates a new instance of XMPPPersonalFolder */
    public XMPPPersonalFolder(org.netbeans.lib.collab.xmpp.XMPPPersonalFolder folder) {
        super(folder);
        _f = folder;
    }
    
    /**
     * Builds a new ArrayList on every call, so changing the result does not touch the library
     * folder's own collection. For example, a library folder holding two contacts yields a new
     * two-element list with their wrappers in the library's iteration order.
     */
    public Collection getEntries() throws CollaborationException {
        try {
            Collection entries = _f.getEntries();
            // Null from the library stays null and does not become an empty list.
            if (entries == null) {
                return null;
            }
            Collection newList = new ArrayList();
            Iterator itr = entries.iterator();
            while (itr.hasNext()) {
                newList.add(ReflectUtil.getDelegatorObject(itr.next()));
            }
            return newList;
        } catch (org.netbeans.lib.collab.CollaborationException ce) {
            throw (CollaborationException)ReflectUtil.getDelegatorObject(ce);
        }
    }

    /**
     * Works like getEntries() above, except that the library folder filters by type before the
     * entries are wrapped.
     */
    public Collection getEntries(String type) throws CollaborationException {
        try {
            Collection entries = _f.getEntries(type);
            if (entries == null) {
                return null;
            }
            Collection newList = new ArrayList();
            Iterator itr = entries.iterator();
            while (itr.hasNext()) {
                newList.add(ReflectUtil.getDelegatorObject(itr.next()));
            }
            return newList;
        } catch (org.netbeans.lib.collab.CollaborationException ce) {
            throw (CollaborationException)ReflectUtil.getDelegatorObject(ce);
        }
    }

    public PersonalStoreEntry getEntry(String jid) throws CollaborationException {
        try {
            // The cast assumes the delegator of the library entry implements PersonalStoreEntry.
            return (PersonalStoreEntry)ReflectUtil.getDelegatorObject(_f.getEntry(jid));
        } catch (org.netbeans.lib.collab.CollaborationException ce) {
            throw (CollaborationException)ReflectUtil.getDelegatorObject(ce);
        }
    }
    
    public boolean hasEntry(String jid) {
        return  _f.hasEntry(jid);
    }
    
    public void rename(String name) {
        _f.rename(name);
    }

    public int size() {
        return _f.size();
    }
    
}
