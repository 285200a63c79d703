// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

/**
 * Receives the processing status of sent messages.
 */
public interface MessageProcessingListener extends CollaborationSessionListener {

    void onMessageStatus(Message message, int status, CollaborationException e);
}
