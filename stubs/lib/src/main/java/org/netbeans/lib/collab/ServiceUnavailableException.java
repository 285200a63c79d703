// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

/**
 * Thrown when the server does not offer an optional feature.
 */
public class ServiceUnavailableException extends CollaborationException {

    public ServiceUnavailableException(String msg) {
        super(msg);
    }
}
