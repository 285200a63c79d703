package com.sun.im.service;

/**
 * The requested feature is not offered.
 */
public class ServiceUnavailableException extends CollaborationException {

    /**
     * A CollaborationException subclass, so catch blocks for that type also catch it.
     */
    public ServiceUnavailableException(String message) {
        super(message);
    }
}
