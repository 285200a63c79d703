package com.sun.im.service;

/**
 * Hears the receipts and replies of a sent message.
 */
public interface MessageStatusListener {

    /**
     * Returns true to keep listening.
     */
    boolean onReceipt(String recipient, int status);

    /**
     * Called for each reply to the sent message.
     */
    void onReply(Message reply);
}
