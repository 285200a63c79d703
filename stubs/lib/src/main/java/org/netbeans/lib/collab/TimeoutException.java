// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

/**
 * The server did not answer in time.
 */
public class TimeoutException extends CollaborationException {

    public TimeoutException(String msg) {
        super(msg);
    }
}
