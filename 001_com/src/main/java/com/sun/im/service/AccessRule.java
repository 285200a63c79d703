/*
 * Declares an access rule: a grant flag applied to a set of principals, minus a set of excepted
 * principals, scoped to a domain, an excepted domain and a resource URL.
 */
package com.sun.im.service;

import java.util.Collection;

/**
 * Grants or denies access to principals, except to the excepted ones.
 */
public interface AccessRule {

    boolean grant();

    void setGrant(boolean grant);

    String getDomain();

    String getExceptDomain();

    String getResourceURL();

    Collection getPrincipals();

    Collection getExceptPrincipals();

    /**
     * Both principal sets can be changed by uid string or by principal object, and each mutator
     * may fail with CollaborationException.
     */
    void addPrincipal(String uid) throws CollaborationException;

    void addPrincipal(CollaborationPrincipal principal) throws CollaborationException;

    void removePrincipal(String uid) throws CollaborationException;

    void removePrincipal(CollaborationPrincipal principal) throws CollaborationException;

    void removeAllPrincipals() throws CollaborationException;

    void addExceptPrincipal(String uid) throws CollaborationException;

    void addExceptPrincipal(CollaborationPrincipal principal) throws CollaborationException;

    void removeExceptPrincipal(String uid) throws CollaborationException;

    void removeExceptPrincipal(CollaborationPrincipal principal) throws CollaborationException;

    void removeAllExceptPrincipals() throws CollaborationException;
}
