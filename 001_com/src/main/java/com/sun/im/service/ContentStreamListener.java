package com.sun.im.service;

/**
 * Hears a content stream start and close.
 */
public interface ContentStreamListener {

    void started();

    /**
     * Called when the stream ends, with a reason code and a text.
     */
    void closed(int reason, String message);
}
