package com.meltatra.im.net;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A BooleanAccessControlList is a list of principals that determine
 * whether certain operations can be performed, and by which users. The
 * default policy for a new BooleanAccessControlList is that operations 
 * are not allowed for any user. With the default policy set to allow,
 * the listed principals are the ones denied access instead.
 *
 *
 */
public class BooleanAccessControlList implements Serializable {
    	/**
    	 * A fixed serialVersionUID keeps earlier serialized lists readable as long as the fields
    	 * stay compatible.
    	 */
    	static final long serialVersionUID = 3261206131224344600L;
    /**
     * The vector of iIMPrincipals in this <code>BooleanAccessControlList</code>.
     * 
     */
    private Vector entryList = new Vector();

    /**
     * Access is restricted by default.
     */
    private boolean defaultAccess = false;
    
    /**
     * Sets the default access policy (allow all or restrict all).
     * @param defaultAccess The default access policy for this
     * BooleanAccessControlList
     */ 
    public void setDefault(boolean defaultAccess) 
    {
        this.defaultAccess = defaultAccess;
    }

    /**
     * Gets the current default access policy (allow or restrict).
     * @return The default access policy for this BooleanAccessControlList
     */ 
    public boolean getDefault() 
    {
        return defaultAccess;
    }

    /**
     * Returns an enumeration of the iIMPrincipals except the default access
     * policy in this BooleanAccessControlList.
     * @return all of the iIMPrincipals in this
     * BooleanAccessControlList.
     **/
    public java.util.Enumeration entries() 
    {
        return entryList.elements();
    }

	public iIMPrincipal findEntry(iIMPrincipal principal) 
	{
		// Without a realm, group membership is never consulted, so a user matches only a user
		// entry.
		return findEntry(principal, null);
	}

    /**
     * Searches BooleanAccessControlList for an entry with the specified
     * iIMPrincipal or <code>null</code>, if an entry with the 
     * iIMPrincipal cannot be found.
     * <br>Note that this method will take into consideration iIMGroups.
     * @param principal The iIMPrincipal to be looked for.
     * @param realm The iIMRealm to be used in scanning for group membership
     * @return The matching iIMPrincipal in this
     * BooleanAccessControlList, or <code>null</code>, if an entry with the
     * iIMPrincipal cannot be found.
     * @see iIMPrincipal
     */
    public iIMPrincipal findEntry(iIMPrincipal principal, iIMRealm realm)
    {
        Enumeration enum1 = entryList.elements();
        while(enum1.hasMoreElements()) {
            iIMPrincipal entry = (iIMPrincipal)enum1.nextElement();
            // Entries are checked in insertion order and the first match wins. Users match by
            // equals, groups match by UID, and with a realm a group entry also matches any of its
            // members.
            if(principal instanceof iIMUser && entry instanceof iIMUser && principal.equals(entry)) {
                return entry;
            }
            else if(principal instanceof iIMGroup && entry instanceof iIMGroup && principal.getUID().equals(entry.getUID())) {
                return entry;
            }
            else if(realm != null && entry instanceof iIMGroup && realm.isMemberOfGroup(principal, (iIMGroup)entry)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Adds the specified principal to this 
     * BooleanAccessControlList, unless it is already present.
     * @param principal The iIMPrincipal to be added to this
     * BooleanAccessControlList.
     */
    public void add(iIMPrincipal principal) 
    {
        // Duplicate checking ignores group membership, so a user can be added even when a group
        // containing that user is already listed.
        if ( findEntry(principal) == null )
            entryList.addElement(principal);
    }

    /**
     * Removes the specified principal from this 
     * BooleanAccessControlList.
     * @param principal The iIMPrincipal to be removed from this 
     * BooleanAccessControlList.
     */
    public void remove(iIMPrincipal principal) 
    {
        // The entry that matched is removed, which is the listed instance rather than the
        // argument.
        iIMPrincipal found = findEntry(principal);
        if ( found != null )
            entryList.removeElement(found);
    }

    /**
     * Removes all of the principals from this 
     * BooleanAccessControlList.
     */
    public void removeAll() 
    {
        entryList.removeAllElements();
    }

    /*
     * Checks if a principal is permitted access.
     * @return true if the principal is listed and the default restricts,
     * or it is not listed and the default allows.
     */
    public boolean getAccess(iIMPrincipal principal, iIMRealm realm) {
        // When the default is true, a listed principal is denied; when it is false, only listed
        // principals are allowed. For example, default false with an empty list denies everyone,
        // and default true with an empty list allows everyone.
        if(defaultAccess) {
            return (findEntry(principal, realm) == null);
        } else {
            return (findEntry(principal, realm) != null);
        }
    }
}
