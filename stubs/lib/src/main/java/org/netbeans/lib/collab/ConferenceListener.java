// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

/**
 * Receives the events of a room.
 */
public interface ConferenceListener {

    void onError(CollaborationException e);

    void onEvent(String event);

    void onMessageAdded(Message message);

    void onModeratedMessageAdded(Message message);

    void onModeratedMessageStatus(Message message, int status, String reason);
}
