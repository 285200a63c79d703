/*
 * Keeps a list of users and groups and decides access for a principal: when the default is true
 * the list names who is denied, and when it is false the list names who is allowed.
 */
package com.meltatra.im.server;

import com.sun.im.provider.Realm;

import java.util.Enumeration;
import java.util.Vector;

public class BooleanAccessControlList {
    private Vector v = new Vector();
    private boolean defaultAccess = false;

    public void setDefault(boolean b)
    {
	defaultAccess = b;
    }

    public boolean getDefault()
    {
	return defaultAccess;
    }

    public Enumeration entries()
    {
	return v.elements();
    }

    public IMPrincipal findEntry(IMPrincipal p)
    {
	return findEntry(p, null);
    }
   
    /**
     * Returns the first entry that is an equal user, a group with the same UID, or, given a realm,
     * a group the principal belongs to; a realm error just skips that check.
     */
    public IMPrincipal findEntry(IMPrincipal p, Realm realm)
    {
	for (Enumeration e = v.elements(); e.hasMoreElements() ; ) {
	    IMPrincipal t = (IMPrincipal) e.nextElement();
	    if (p instanceof BaseUser &&
		t instanceof BaseUser &&
		p.equals(t)) {
		return t;
	    }
	    if (p instanceof NMSGroup &&
		t instanceof NMSGroup &&
		p.getUID().equals(t.getUID())) {
		return t;
	    }
            try {
		if (realm != null &&
		    t instanceof NMSGroup && 
		    realm.isMemberOfGroup(p, (NMSGroup)t)) {
		    return t;
		}
            } catch (Exception x) { }
	}
	return null;
    }
    
    /**
     * Duplicates are detected without a realm, so group membership does not stop an add.
     */
    public void add(IMPrincipal p)
    {	
	IMPrincipal t = findEntry(p);
	if (t == null)
	    v.addElement(p);
    }
    
    public void remove(IMPrincipal p)
    {
	IMPrincipal t = findEntry(p);
	if (t != null)
	    v.removeElement(t);
    }

    public void removeAll()
    {
	v.removeAllElements();
    }
    
    public boolean getAccess(IMPrincipal p, Realm realm)
    {
	if (defaultAccess)
	    return findEntry(p, realm) == null;
	else
	    return findEntry(p, realm) != null;
    }

}
