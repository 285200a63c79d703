package com.sun.im.provider;

import com.sun.im.service.CollaborationPrincipal;

/**
 * A conference store that searches the destinations of a given user domain.
 */
public interface MultiDomainConferenceStorageProvider extends ConferenceStorageProvider {

    /**
     * Like the inherited search, but limited to the given user domain.
     */
    public String[] search(String userDomain, String pattern);

    public String[] search(CollaborationPrincipal principal, String userDomain, String pattern);
}
