// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

/**
 * Receives the errors of a session.
 */
public interface CollaborationSessionListener {

    void onError(CollaborationException e);
}
