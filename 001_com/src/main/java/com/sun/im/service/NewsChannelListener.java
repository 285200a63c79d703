/*
 * Declares the callbacks for a news channel; unlike a conference listener, it also hears of
 * messages modified and removed, identified by message id.
 */
package com.sun.im.service;

/**
 * Receives a news channel's messages and events.
 */
public interface NewsChannelListener {

    void onMessageAdded(Message message);

    void onMessageModified(String messageId, Message message);

    void onMessageRemoved(String messageId);

    void onModeratedMessageAdded(Message message);

    void onModeratedMessageStatus(Message message, int status, String reason);

    void onEvent(String event);

    void onError(CollaborationException e);
}
