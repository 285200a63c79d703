package com.sun.im.provider;

import com.sun.im.service.CollaborationPrincipal;

import java.util.Map;

/**
 * A realm that hosts several domains; the domain is passed with each operation.
 */
public interface MultiDomainRealm extends Realm {

    /**
     * Domain-qualified forms of the Realm operations, for a realm that hosts several domains at
     * once.
     */
    public CollaborationPrincipal authenticate(String uid, String password, String domain) throws RealmException;

    public CollaborationPrincipal createUser(String uid, String password, Map attributes, String domain) throws RealmException;

    public void removeUser(String uid, String domain) throws RealmException;

    public boolean isDomainHosted(String domain);
}
