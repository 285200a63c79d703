package com.meltatra.im.net;

/**
 * Resolves group membership for the access control lists.
 */
public interface iIMRealm {

    /**
     * True when the principal belongs to the group, as this realm resolves it.
     */
    boolean isMemberOfGroup(iIMPrincipal p, iIMGroup g);
}
