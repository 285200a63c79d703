// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

import java.security.cert.X509Certificate;

/**
 * Takes part in securing the connection of a session.
 */
public interface SecurityListener extends CollaborationSessionListener {

    /** Returns true to accept the server certificate chain. */
    boolean onX509Certificate(X509Certificate[] chain);

    /** Returns true to go on without encryption when TLS is not possible. */
    boolean continueInClear();

    void securityHandshakeComplete();

    /** Returns true to ask for TLS. */
    boolean useTLS();
}
