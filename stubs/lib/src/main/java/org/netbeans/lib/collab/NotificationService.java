// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

/**
 * Sends notification messages.
 */
public interface NotificationService {

    Message createMessage(String recipient) throws CollaborationException;

    void sendMessage(Message message, MessageStatusListener listener) throws CollaborationException;
}
