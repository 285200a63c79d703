// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

/**
 * Thrown by a server-side SASL provider.
 */
public class SASLProviderException extends CollaborationException {

    public SASLProviderException(String msg) {
        super(msg);
    }
}
