package com.meltatra.im.server;

/**
 * Thrown when an access control list denies an operation.
 */
public class AclException extends Exception {

    /**
     * msg carries the reason for the denial.
     */
    public AclException(String msg) {
        super(msg);
    }
}
