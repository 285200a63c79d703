package com.sun.im.service;

/**
 * Receives a conference's messages and events.
 */
public interface ConferenceListener {

    void onMessageAdded(Message message);

    void onModeratedMessageAdded(Message message);

    /**
     * Reports the moderation decision on a held message, with its reason.
     */
    void onModeratedMessageStatus(Message message, int status, String reason);

    /**
     * @param event participant events as ConferenceEventHelper writes them
     */
    void onEvent(String event);

    void onError(CollaborationException e);
}
