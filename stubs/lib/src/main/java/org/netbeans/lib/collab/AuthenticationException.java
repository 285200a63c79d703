// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

/**
 * The server refused the login.
 */
public class AuthenticationException extends CollaborationException {

    public AuthenticationException(String msg) {
        super(msg);
    }
}
