// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

/**
 * Chooses the authentication mechanism of a login.
 */
public interface AuthenticationListener extends CollaborationSessionListener {

    /** Returns the index in mechanisms of the one to use. */
    int useAuthenticationMechanism(String[] mechanisms);

    void authenticationComplete();
}
