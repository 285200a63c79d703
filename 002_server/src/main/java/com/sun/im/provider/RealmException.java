package com.sun.im.provider;

/**
 * Failure of a realm operation (lookup, authentication, search, user management).
 */
public class RealmException extends Exception {

    public RealmException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, together with its stack trace.
     */
    public RealmException(Throwable cause) {
        super(cause);
    }
}
