// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

/**
 * Checked exception of the library. A failure of the XMPP stream carries the stream exception as
 * its cause.
 */
public class CollaborationException extends Exception {

    public CollaborationException(String msg) {
        super(msg);
    }

    public CollaborationException(Throwable cause) {
        super(cause);
    }

    public CollaborationException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
