/*
 * Keeps an access rule as a grant flag and two ordered lists of principals: the listed principals
 * and the exceptions. Principals named by string are cached in a map so repeated calls reuse one
 * object, and new ones are created through the owning XMPPSession. The string add methods key the
 * cache by the result of StringUtility.getLocalPartFromAddress and then delegate to the principal
 * overloads. Those overloads skip entries the list already contains. Domain, except-domain and
 * resource URL do not apply and are always null.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.AccessRule;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.util.StringUtility;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

public class XMPPAccessRule implements AccessRule{


    /**
     * Principals the rule applies to, in insertion order; getPrincipals returns this list itself,
     * so changes made through it alter the rule.
     */
    LinkedList _principals = new LinkedList();
    /**
     * Principals excluded from the rule, with the same ordering and exposure as the principal
     * list.
     */
    LinkedList _excepts = new LinkedList();
    boolean _grant;
    XMPPSession _session;
    /**
     * Cache from uid string to principal, filled by the string add and remove methods.
     */
    HashMap _allPrincipals  = new HashMap();


    public XMPPAccessRule(XMPPSession session) {
        _session = session;
    }


    /**
     * Example: adding the same uid twice finds the cached principal on the second call, and
     * addExceptPrincipal(p) sees it already listed, so the list keeps one entry.
     */
    public void addExceptPrincipal(String uid) throws CollaborationException {
        String localUid = StringUtility.getLocalPartFromAddress(uid);
        CollaborationPrincipal p = (CollaborationPrincipal)_allPrincipals.get(localUid);
        if (p == null ) {
            p = _session.createPrincipal(localUid);
            _allPrincipals.put(localUid,p);
        }
        addExceptPrincipal(p);
    }

    public void addPrincipal(String uid) throws CollaborationException {
        String localUid = StringUtility.getLocalPartFromAddress(uid);
        CollaborationPrincipal p = (CollaborationPrincipal) _allPrincipals.get(localUid);
        if(p == null ) {
            p = _session.createPrincipal(localUid);
            _allPrincipals.put(localUid,p);
        }
        addPrincipal(p);
    }

    public String getDomain() {
        // Not applicable
        return null;
    }

    public String getExceptDomain() {
        // Not applicable
        return null;
    }

    public Collection getExceptPrincipals() {
        return _excepts;
    }

    public Collection getPrincipals() {
        return _principals;
    }

    public String getResourceURL() {
        // Not Applicable
        return null;
    }

    public boolean grant() {
        return _grant;
    }

    /**
     * The uid is looked up as given. A principal is created and cached if none is found, then
     * removed from the list by equality, and finally its cache entry is dropped, so the uid is
     * uncached afterwards either way.
     */
    public void removeExceptPrincipal(String uid) throws CollaborationException {
        CollaborationPrincipal p = (CollaborationPrincipal)_allPrincipals.get(uid);
        if(p == null) {
            p = _session.createPrincipal(uid);
            _allPrincipals.put(uid,p);
        }
        _excepts.remove(p);
        _allPrincipals.remove(uid);

    }

    public void removeExceptPrincipal(CollaborationPrincipal p)
    throws CollaborationException {
        _excepts.remove(p);
    }

    /**
     * Follows the same steps as removeExceptPrincipal(String), but against the principal list.
     */
    public void removePrincipal(String uid) throws CollaborationException {
        CollaborationPrincipal p = (CollaborationPrincipal)_allPrincipals.get(uid);
        if(p == null) {
            p = _session.createPrincipal(uid);
            _allPrincipals.put(uid,p);
        }
        _principals.remove(p);
        _allPrincipals.remove(uid);
    }

    public void removePrincipal(CollaborationPrincipal p)
    throws CollaborationException {
        _principals.remove(p);
    }

    /**
     * Uses contains, so a principal equal to one already present is not added again.
     */
    public void addPrincipal(CollaborationPrincipal p) throws CollaborationException
    {
        if (! _principals.contains(p)) {
            _principals.add(p);
        }
    }

   public void removeAllPrincipals() throws CollaborationException {
        _principals.clear();
    }

    public void setGrant(boolean param) {
        _grant = param;
    }

    public void addExceptPrincipal(CollaborationPrincipal principal)
                            throws CollaborationException {
        if (! _excepts.contains(principal)) {
            _excepts.add(principal);
        }

    }

    public void removeAllExceptPrincipals() throws CollaborationException {
        _excepts.clear();
    }

}
