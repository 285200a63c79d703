package com.sun.im.service;

/**
 * Login refused: wrong credentials or mechanism.
 */
public class AuthenticationException extends CollaborationException {

    /**
     * A CollaborationException, so callers that catch the base type also catch this.
     */
    public AuthenticationException(String message) {
        super(message);
    }
}
