package com.sun.im.service;

/**
 * A session listener that chooses the authentication mechanism.
 */
public interface AuthenticationListener extends CollaborationSessionListener {

    /**
     * Returns the index of the mechanism to use.
     */
    int useAuthenticationMechanism(String[] mechanisms);

    /**
     * Called when authentication finishes, after a mechanism was chosen.
     */
    void authenticationComplete();
}
