package com.sun.im.service;

/**
 * Receives incoming messages.
 */
public interface NotificationServiceListener {

    /**
     * Called with each message the notification service receives.
     */
    void onMessage(Message message);
}
