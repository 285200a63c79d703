/*
 * Holds one access rule for a resource URL that grants or denies either a whole domain, optionally
 * minus an excepted domain, or an explicit set of principals, in both cases with an optional set
 * of excepted principals. Which kind a rule is depends on the constructor: the domain forms leave
 * the principal list null, which makes later principal additions fail. String-based add and remove
 * methods first turn a uid into a principal through the session and then work on the same lists.
 */
package com.meltatra.im.client.api;

import com.sun.im.service.AccessRule;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.CollaborationSession;

import java.util.Collection;

public class iIMAccessRule implements AccessRule
{ 
    /**
     * Set only by the two domain constructors.
     */
    String _domain;
    String _resourceURL;

    boolean _grant;
    String _exceptDomain;

    /**
     * Null for domain rules; addPrincipal takes null as the sign of a domain rule and refuses to
     * add.
     */
    Collection _principals;
    /**
     * May be whatever collection the caller passed, including null; addExceptPrincipal creates a
     * list on first use when it is null.
     */
    Collection _exceptPrincipals;

    /**
     * Each constructor casts the given session, so anything other than an iIMSession fails with
     * ClassCastException; the session is kept to create principals from uids.
     */
    iIMSession _session;

    public String getResourceURL() { return _resourceURL; }
    public boolean grant() { return _grant; }
    public void setGrant(boolean grant) { _grant = grant; }

    public String getDomain() { return _domain; }
    public String getExceptDomain() { return _exceptDomain; }
    public Collection getPrincipals() { return _principals; }
    public Collection getExceptPrincipals() { return _exceptPrincipals; }

    /**
     * Domain rule with an excepted sub-domain and excepted principals; the principal list stays
     * null.
     */
    public iIMAccessRule(CollaborationSession session,
	boolean grant,
	String resourceURL,
	String domain,
	String exceptDomain,
	Collection exceptPrincipals) {

	_session = (iIMSession) session; 
	_domain = domain; 
	_exceptDomain = exceptDomain;
	_exceptPrincipals = exceptPrincipals;
	_grant = grant;
	_resourceURL = resourceURL;

    }

    public iIMAccessRule(CollaborationSession session,
	boolean grant,
	String resourceURL,
	String domain,
	Collection exceptPrincipals) {

	_session = (iIMSession) session;
	_domain = domain; 
	_exceptPrincipals = exceptPrincipals;
	_resourceURL = resourceURL;
	_grant = grant;
    }

    /**
     * Principal rule: the caller's collections are stored as given, so later adds and removes
     * change those same collections.
     */
    public iIMAccessRule(CollaborationSession session, 
	boolean grant, 
	String resourceURL, 
	Collection principals, 
	Collection exceptPrincipals) {

	_session = (iIMSession) session;
	_principals = principals;
	_exceptPrincipals = exceptPrincipals;
	_grant = grant;
	_resourceURL = resourceURL;
    }

    public iIMAccessRule(CollaborationSession session, 
	boolean grant, 
	String resourceURL, 
	Collection principals) {

	_session = (iIMSession) session; 
	_principals = principals; 
	_grant = grant;
	_resourceURL = resourceURL;
    }

    public void addPrincipal(String uid) throws CollaborationException {
	CollaborationPrincipal p = _session.createPrincipal(uid);
	addPrincipal(p);
    }

    public void addPrincipal(CollaborationPrincipal p) throws CollaborationException {

	// A null list means a domain constructor built this rule, so principals cannot be added to it.
	if (_principals == null) {
	    throw new CollaborationException("Can't have both domain and principals");
	}

	// Duplicates are skipped through contains, which relies on the principal's equals; adding the
	// same principal twice leaves one entry.
	if (! _principals.contains(p)) {
	    _principals.add(p);
	}
    }

    public void removePrincipal(java.lang.String uid) throws CollaborationException {

	// The uid is turned into a principal first, so removal finds an entry only if that principal
	// equals the stored one.
	CollaborationPrincipal p = _session.createPrincipal(uid);
	_principals.remove(p);
    }

    public void removePrincipal(CollaborationPrincipal p) throws CollaborationException {

	    _principals.remove(p);
    }

    public void removeAllPrincipals() throws CollaborationException {

	_principals.clear();
    }

    public void addExceptPrincipal(java.lang.String uid) throws CollaborationException {

	CollaborationPrincipal p = _session.createPrincipal(uid);
	addExceptPrincipal(p);
    }

    public void addExceptPrincipal(CollaborationPrincipal p) throws CollaborationException {

	if (_exceptPrincipals == null) {
	    _exceptPrincipals = new java.util.ArrayList();
	}

	// Same duplicate check as for the principal list.
	if (! _exceptPrincipals.contains(p)) {
	    _exceptPrincipals.add(p);
	}
    }

    public void removeExceptPrincipal(java.lang.String uid) throws CollaborationException {

	CollaborationPrincipal p = _session.createPrincipal(uid);
	removeExceptPrincipal(p);
    }

    public void removeExceptPrincipal(CollaborationPrincipal p) throws CollaborationException {

	_exceptPrincipals.remove(p);
    }
    public void removeAllExceptPrincipals() throws CollaborationException {

	_exceptPrincipals.clear();
    }
}
