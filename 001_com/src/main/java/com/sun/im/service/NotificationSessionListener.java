package com.sun.im.service;

/**
 * A session listener that receives incoming messages.
 */
public interface NotificationSessionListener extends CollaborationSessionListener {

    /**
     * The same callback as NotificationServiceListener.onMessage, delivered to a session listener.
     */
    void onMessage(Message message);
}
