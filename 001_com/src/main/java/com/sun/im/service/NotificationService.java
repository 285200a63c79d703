package com.sun.im.service;

/**
 * Creates and sends messages to users.
 */
public interface NotificationService {

    Message createMessage() throws CollaborationException;

    /**
     * Creates a message already addressed to the destination.
     */
    Message createMessage(String destination) throws CollaborationException;

    /**
     * @param listener hears receipts and replies, or null
     */
    void sendMessage(Message message, MessageStatusListener listener) throws CollaborationException;
}
