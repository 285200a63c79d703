/*
 * Holds a default access level and an ordered list of AccessControlItem entries, and exposes them
 * through the AccessControlList provider interface. Entries are copied from a
 * DestinationAccessControlList or added and removed one at a time. Adding skips an item equal to
 * one already held. Enumeration walks the live list.
 */
package com.meltatra.im.server;

import com.sun.im.provider.AccessControlItem;
import com.sun.im.provider.AccessControlList;
import com.sun.im.service.CollaborationPrincipal;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;

public class AccessControlListImpl implements AccessControlList {
    /**
     * Default access used when no value is passed to the constructor.
     */
    private int _defaultAccess = 2;
    
    private LinkedList _items = new LinkedList();
    private Iterator _iter  = null;

    protected AccessControlListImpl() {
    }                                                                           
     
    protected AccessControlListImpl(int defaultAccess) {
        _defaultAccess = defaultAccess;
    }

    protected AccessControlListImpl(DestinationAccessControlList dacl) {
        init(dacl);
    }

    /**
     * Takes the source's default, then appends its entries in the source's enumeration order.
     */
    protected void init(DestinationAccessControlList dacl) {
        // load the default access
        _defaultAccess = dacl.getDefault();

        // copy all list entries into ours
        for (Enumeration e = dacl.entries(); e.hasMoreElements(); ) {
            CollaborationPrincipal p = (CollaborationPrincipal)e.nextElement();
            addPrincipal(p, dacl.getAccess(p));   
        }
        _iter = _items.iterator();
    }

    protected void addPrincipal(CollaborationPrincipal p, int access) {
        String dn  = (p instanceof IMPrincipal) ? ((IMPrincipal) p).getDistinguishedName() : null;
        addPrincipal(p.getUID(), dn, access);            
    }

    /**
     * Tests contains with a probe that holds only the UID, so AccessControlItem.equals decides
     * what counts as a duplicate. On a match the existing entry keeps its access and DN, and the
     * new values are dropped.
     */
    protected void addPrincipal(String uid,String dn, int access) {
        AccessControlItem aci = new AccessControlItem();
        aci.subjectUID = uid;
        if(!_items.contains(aci)) {
            aci.access = access;               
            aci.subjectDistinguishedName = dn;
            _items.add(aci);
        }
    }

    /**
     * Null is ignored; otherwise the first item equal to a UID-only probe is removed.
     */
    protected void removePrincipal(CollaborationPrincipal p) {
        if (p != null) {
            AccessControlItem aci = new AccessControlItem();
            aci.subjectUID = p.getUID();
            _items.remove(aci);
        }
    }

    public int getDefaultAccess() {
        return _defaultAccess;
    }

    public Enumeration getAccessControlItems() {
        return new ACLEnumeration();
    }

    /**
     * Iterates _items directly. Adding or removing principals during enumeration makes the
     * LinkedList iterator throw ConcurrentModificationException.
     */
    class ACLEnumeration implements Enumeration {
        Iterator i = null;

        public ACLEnumeration() {
            if(_items != null) {
                i = _items.iterator();
        
            }
        }
    
        public Object nextElement() {
            return i.next();
        }

        public boolean hasMoreElements() {
            if(i == null) {
                return false;
            }
            return i.hasNext();
        }
    }

    /**
     * Debug dump to standard output. Each entry ends with \r\n plus println's own line break, so
     * entries are separated by a blank line.
     */
    public void print() {
        Enumeration e = getAccessControlItems();
        while (e.hasMoreElements()) {
            AccessControlItem aci = (AccessControlItem)e.nextElement();
            System.out.println("    " + aci.subjectUID + " <" + aci.subjectDistinguishedName  + ">: " + aci.access + "\r\n");
        }
    }
}
