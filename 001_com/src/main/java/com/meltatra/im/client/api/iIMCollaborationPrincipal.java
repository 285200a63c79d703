/*
 * Adapts an iIMPrincipal to the CollaborationPrincipal interface by passing name, display name,
 * UID, attributes, string form and hash code through to the wrapped object. The domain is derived
 * from the UID, and equality compares UIDs. The generic property methods hold no state:
 * getProperty and propertyNames return null and setProperty does nothing.
 */
package com.meltatra.im.client.api;

import com.meltatra.im.net.iIMPrincipal;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;

public class iIMCollaborationPrincipal implements CollaborationPrincipal
{
    private iIMPrincipal _principal;

    public iIMCollaborationPrincipal(iIMPrincipal principal) throws CollaborationException
    {
        this._principal = principal;
    }

    public iIMPrincipal getiIMPrincipal() {
        return _principal;
    }

    public String getName() {
        return _principal.getName();
    }

    public String getDomainName() {
	    // No domain is stored; StringUtility extracts it from the UID, with null passed as the
	    // second argument.
	    return com.sun.im.service.util.StringUtility.getDomainFromAddress(_principal.getUID(), null);
    }

    public String getDisplayName() {
        return _principal.getDisplayName();
    }

    public String getUID() {
        return _principal.getUID();
    }
   
    public String toString() {
        return _principal.toString();
    }

    public int hashCode() {
        return _principal.hashCode();
    }

    /**
     * Only another iIMCollaborationPrincipal can be equal, and only when its UID matches; a
     * different CollaborationPrincipal type with the same UID is never equal.
     */
    public boolean equals(Object obj) {
        if (obj instanceof iIMCollaborationPrincipal &&
            ((iIMCollaborationPrincipal)obj).getUID().equals(getUID())) {
            return true;
        } else {
            return false;
	    }
    }

    public String getProperty(java.lang.String attribute) {
		return (null);
    }

    public void setProperty(java.lang.String attribute, java.lang.String value) {
    }

	public java.util.Enumeration propertyNames() {
		return null;
	}

    /**
     * Attributes live on the wrapped principal, so values set here are also visible through
     * getiIMPrincipal.
     */
    public void  setAttributeValues(java.lang.String attribute, java.util.Set values) {
        _principal.setAttribute(attribute,values);
    } 
    public java.util.Set getAttributeValues(java.lang.String attribute) {
        return _principal.getAttributes(attribute);
    }
}
