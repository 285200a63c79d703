// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

/**
 * Receives the events of a news channel.
 */
public interface NewsChannelListener {

    void onError(CollaborationException e);

    void onEvent(String event);

    void onMessageAdded(Message message);

    void onMessageModified(String messageId, Message message);

    void onMessageRemoved(String messageId);

    void onModeratedMessageAdded(Message message);

    void onModeratedMessageStatus(Message message, int status, String reason);
}
