package com.sun.im.service;

/**
 * Receives offered content streams.
 */
public interface StreamingServiceListener {

    /**
     * Called for each stream that a sender offers to the user.
     */
    void onContentStream(String sender, ReceiverStreamingProfile profile, ContentStream stream);
}
