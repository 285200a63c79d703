package com.sun.im.service;

/**
 * Checked base exception of the collaboration API.
 */
public class CollaborationException extends Exception {

    public CollaborationException(String message) {
        super(message);
    }

    /**
     * The message becomes cause.toString(), or null when the cause is null.
     */
    public CollaborationException(Throwable cause) {
        super(cause);
    }
}
