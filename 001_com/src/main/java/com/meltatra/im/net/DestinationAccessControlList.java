/*
 * Keeps an ordered list of principal-to-access entries for a destination, plus a default level for
 * principals with no matching entry. All methods share entryList. findEntry matches a user or a
 * group only against an entry of the same kind, by UID. The realm-aware getAccess also lets a
 * group entry grant its level to member users. Access levels are bit sets, and each wider level
 * contains the bits of the narrower ones.
 */
package com.meltatra.im.net;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;

public class DestinationAccessControlList implements Serializable {
    
    static final long serialVersionUID = 8496595709808651411L;

    /**
     * NONE is 1 and shares no bit with the others; LISTEN is 2, SPEAK is 6 (2+4) and MANAGE is 14
     * (2+4+8), so MANAGE & SPEAK == SPEAK.
     */
    public static final int NONE   = 1;
    public static final int LISTEN = 0x2;
    public static final int READ = LISTEN;
    public static final int SPEAK  = 0x2 + 0x4;
    public static final int WRITE = SPEAK;
    /**
     * VIEW has the same value 6 as SPEAK, so the two cannot be told apart from an access value
     * alone.
     */
    public static final int VIEW   = 0x2 + 0x4;
    public static final int MANAGE = 0x2 + 0x4 + 0x8;
    public static final int FULL = MANAGE;

    public void setDefault(int access) { defaultAccess = access; }
    public int  getDefault() { return defaultAccess; }


    public Enumeration entries(){
        return new EntryEnum();
    }

    /**
     * A principal that already has an entry keeps its old access level; to change the level, call
     * remove first and then add.
     */
    public void add(iIMPrincipal p, int access) {
        Entry e = findEntry(p);
        if (e == null) {
            entryList.addElement( new Entry(p, access) );
        }
    }

    public void remove(iIMPrincipal p) {
        Entry e = findEntry(p);
        if( e != null ){ 
            entryList.removeElement(e); 
        }
    }
    public void removeAll() {
        entryList.removeAllElements();
    }
    /**
     * Checks direct entries only and ignores group membership, so a user listed only through a
     * group gets the default.
     */
    public int getAccess(iIMPrincipal p) {
        Entry e = findEntry(p);
        if (e == null) return defaultAccess;
        return e.access;
    }

    /**
     * The first matching entry in insertion order wins: with group G added as LISTEN and then
     * member U added as MANAGE, U gets 2, not 14. The realm is consulted only when a user meets a
     * group entry, so r must be non-null in that case.
     */
    public int getAccess(iIMPrincipal p, iIMRealm r) {
        Enumeration en = entryList.elements();
        while(en.hasMoreElements()) {
            Entry e = (Entry)en.nextElement();
            iIMPrincipal y = e.p;
            if ( p instanceof iIMUser && y instanceof iIMUser && p.getUID().equals(y.getUID())) {
                return e.access;
            } else if ( p instanceof iIMGroup && y instanceof iIMGroup && p.getUID().equals(y.getUID())) {
                return e.access;
            } else if ( p instanceof iIMUser && y instanceof iIMGroup &&  r.isMemberOfGroup(p, (iIMGroup)y)) {
                return e.access;
            }
        }
        return defaultAccess;
    }

    //********* Private **************************************************************

    

    private Entry findEntry(iIMPrincipal p) {
        Enumeration en = entryList.elements();
        while(en.hasMoreElements()) {
          Entry e = (Entry)en.nextElement();
          iIMPrincipal x = e.p;
          // A principal that is neither a user nor a group never matches any entry.
          if ( p instanceof iIMUser && x instanceof iIMUser &&  p.getUID().equals(x.getUID()) )  return e;
          if ( p instanceof iIMGroup && x instanceof iIMGroup && p.getUID().equals(x.getUID()) )  return e;
        }
        return null;
    }
    private Collection getGroups() {
        ArrayList v = new ArrayList();
        Enumeration en = entryList.elements();

        while(en.hasMoreElements()) {
          iIMPrincipal p = ((Entry)en.nextElement()).p;
	      if (p instanceof iIMGroup) {
              v.add(p);
          }
        }
        return v;
    }


    /**
     * Unless setDefault is called, principals that match no entry get NONE.
     */
    private int defaultAccess = NONE;
    private Vector entryList = new Vector();
    
    class EntryEnum implements Enumeration {
        Enumeration elements ;

        public EntryEnum(){
            // Cloning takes a snapshot of the list, so later add or remove calls do not change an
            // enumeration already in progress. nextElement returns the principal, not the Entry.
            this.elements =((Vector)entryList.clone()).elements();
        }

        public boolean 	hasMoreElements() {return this.elements.hasMoreElements();}
        
        public Object 	nextElement() {return ((Entry)this.elements.nextElement()).p;}
    }
    
class Entry implements Serializable {

        Entry(iIMPrincipal p, int access) {
            this.p = p;
            this.access = access;
        }

    iIMPrincipal p;
    int access;
    }
}
