package com.sun.im.service;

/**
 * A session listener that hears the processing status of sent messages.
 */
public interface MessageProcessingListener extends CollaborationSessionListener {

    /**
     * @param e the failure, or null
     */
    void onMessageStatus(Message message, int status, CollaborationException e);
}
