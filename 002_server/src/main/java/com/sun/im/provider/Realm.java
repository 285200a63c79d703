package com.sun.im.provider;

import com.sun.im.service.CollaborationGroup;
import com.sun.im.service.CollaborationPrincipal;

import java.util.Map;

/**
 * A source of users and groups: authentication, lookup, search, user management, and the storage
 * and policy providers that go with it. Implementations are loaded by class name and need a public
 * no-argument constructor.
 */
public interface Realm {

    /**
     * @return the authenticated principal, or null when the credentials are refused
     */
    public CollaborationPrincipal authenticate(String uid, String password) throws RealmException;

    public String getUserPassword(CollaborationPrincipal p) throws RealmException;

    /**
     * Looks a user up in the search base of the requesting principal.
     */
    public CollaborationPrincipal getPrincipal(CollaborationPrincipal requester, String uid) throws RealmException;

    /**
     * Looks a user up by uid or distinguished name below the given search base.
     */
    public CollaborationPrincipal getPrincipal(String searchBase, String uid) throws RealmException;

    public CollaborationGroup getGroup(CollaborationPrincipal requester, String uid) throws RealmException;

    /**
     * Resolves the group's members for the requester, as getGroup does for the group.
     */
    public CollaborationPrincipal[] expandGroup(CollaborationPrincipal requester, CollaborationGroup group) throws RealmException;

    /**
     * Membership test on a principal and a group that are already resolved.
     */
    public boolean isMemberOfGroup(CollaborationPrincipal p, CollaborationGroup group) throws RealmException;

    /**
     * Searches users and groups visible to the requester. The attribute type selects what pattern
     * is matched against (for example uid, mail or name).
     */
    public RealmSearchResults search(CollaborationPrincipal requester, String pattern, int attributeType, String filter) throws RealmException;

    /**
     * The same search, below an explicit base instead of the requester's search base.
     */
    public RealmSearchResults search(String base, String pattern, int attributeType, String filter) throws RealmException;

    /**
     * Searches with a raw filter below a base; used to expand dynamic groups.
     */
    public RealmSearchResults search(String filter, String base) throws RealmException;

    /**
     * getSearchBase and getDomainName convert between a domain and its search base, in opposite
     * directions.
     */
    public String getSearchBase(String domain) throws RealmException;

    public String getDomainName(String searchBase) throws RealmException;

    /**
     * attributes holds the new user's further attributes beside uid and password.
     */
    public CollaborationPrincipal createUser(String uid, String password, Map attributes) throws RealmException;

    public void removeUser(String uid) throws RealmException;

    public boolean changeUserPassword(String uid, String password) throws RealmException;

    /**
     * The storage and policy providers are obtained from the realm, so a different realm brings
     * its own.
     */
    public UserSettingsStorageProvider getUserSettingsStorageProvider();

    public ConferenceStore getConferenceStore();

    public NewsStorageProvider getNewsStorageProvider();

    public PolicyProvider getPolicyProvider();

    /**
     * @return true when user identifiers are matched without their domain
     */
    public boolean ignoreDomains();

    /**
     * Releases the realm's resources.
     */
    public void stop();
}
