package com.sun.im.service;

/**
 * The server did not answer in time.
 */
public class TimeoutException extends CollaborationException {

    /**
     * A CollaborationException subclass, so catch blocks for that type also catch it.
     */
    public TimeoutException(String message) {
        super(message);
    }
}
