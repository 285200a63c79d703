/*
 * Gives access to the user's personal store: entries and folders fetched or created by entry type,
 * principal and entry searches, the profile, and a save call. Overloads take an extra
 * CollaborationPrincipal. The bounded searches and the listener methods have defaults that refuse
 * the call, so an implementation offers them only by overriding them.
 */
package com.sun.im.service;

import java.util.Collection;

/**
 * The user's stored contacts, folders, bookmarks and profile.
 */
public interface PersonalStoreService {

    PersonalStoreEntry getEntry(String entryType, String entryId) throws CollaborationException;

    PersonalStoreEntry getEntry(CollaborationPrincipal principal, String entryType, String entryId)
            throws CollaborationException;

    Collection getEntries(String entryType) throws CollaborationException;

    Collection getFolders(String entryType) throws CollaborationException;

    Collection getFolders(CollaborationPrincipal principal, String entryType) throws CollaborationException;

    PersonalStoreEntry createEntry(String entryType, String displayName) throws CollaborationException;

    PersonalStoreEntry createEntry(CollaborationPrincipal principal, String entryType, String displayName)
            throws CollaborationException;

    CollaborationPrincipal[] searchPrincipals(int searchType, String pattern) throws CollaborationException;

    /**
     * The default refuses with ServiceUnavailableException, a CollaborationException, so a caller
     * can catch it and fall back to the unbounded overload above, trimming the result to max
     * itself.
     */
    default CollaborationPrincipal[] searchPrincipals(int searchType, String pattern, int max)
            throws CollaborationException {
        throw new ServiceUnavailableException("bounded search is not supported");
    }

    PersonalStoreEntry[] search(int searchType, String pattern, String entryType) throws CollaborationException;

    default PersonalStoreEntry[] search(int searchType, String pattern, String entryType, int max)
            throws CollaborationException {
        throw new ServiceUnavailableException("bounded search is not supported");
    }

    PersonalProfile getProfile() throws CollaborationException;

    PersonalProfile getProfile(CollaborationPrincipal principal) throws CollaborationException;

    void save() throws CollaborationException;

    /**
     * Like the bounded searches, this refuses with a checked ServiceUnavailableException unless
     * overridden.
     */
    default void initialize(PersonalStoreServiceListener listener) throws CollaborationException {
        throw new ServiceUnavailableException("personal store listeners are not supported");
    }

    /**
     * Unlike initialize, the default throws the unchecked UnsupportedOperationException, which a
     * catch of CollaborationException does not stop.
     */
    default void addPersonalStoreServiceListener(PersonalStoreServiceListener listener) {
        throw new UnsupportedOperationException();
    }

    default void removePersonalStoreServiceListener(PersonalStoreServiceListener listener) {
        throw new UnsupportedOperationException();
    }
}
