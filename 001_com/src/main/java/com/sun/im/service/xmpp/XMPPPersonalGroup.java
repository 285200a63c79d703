/*
 * Adapts a library personal group to PersonalGroup. The distinguished name passes straight
 * through, while expand and getGroup return service-side objects found through ReflectUtil in
 * place of library ones.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationGroup;
import com.sun.im.service.PersonalGroup;
import com.sun.im.service.util.ReflectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class XMPPPersonalGroup extends  XMPPPersonalStoreEntry
    implements PersonalGroup {
     private org.netbeans.lib.collab.xmpp.XMPPPersonalGroup  _g;
     
    
    /** Creates a new instance of XMPPPersonalGroup */
    public XMPPPersonalGroup(org.netbeans.lib.collab.xmpp.XMPPPersonalGroup group) {
        super(group);
        _g = group;
    }
    /**
     * Each member from the library is swapped for its delegator in a new list. For example, three
     * library members give a new three-element list of wrappers, while a null from the library
     * returns null.
     */
    public Collection expand() {
        Collection newList;
        Collection entries = _g.expand();
        if (entries != null) {
            newList = new ArrayList();
            Iterator itr = entries.iterator();
            while (itr.hasNext()) {
                  newList.add(ReflectUtil.getDelegatorObject(itr.next()));
            }
            return newList;
        }
        return null;
    }
    
    public void setDistinguishedName(String name) {
        _g.setDistinguishedName(name);
    }
    
    public java.lang.String getDistinguishedName() {
        return _g.getDistinguishedName();
    }
    
    public CollaborationGroup getGroup() {
        // The cast assumes the delegator of the library group implements CollaborationGroup.
        return (CollaborationGroup)ReflectUtil.getDelegatorObject(_g.getGroup());
    }
    
}
