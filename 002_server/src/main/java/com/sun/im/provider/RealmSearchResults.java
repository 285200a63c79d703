package com.sun.im.provider;

import com.sun.im.service.CollaborationPrincipal;

/**
 * Result of a realm search: the principals found and a status code.
 */
public interface RealmSearchResults {

    /**
     * @return the principals found, or null when the search failed
     */
    public CollaborationPrincipal[] get();

    /**
     * @return 1 limit exceeded (partial result), 2 ok, 3 bad search argument, 4 search disabled,
     * 5 error
     */
    public int getSearchStatus();
}
