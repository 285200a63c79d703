/*
 * Stand-in for the identity server's single sign-on API (the identity server is an outside product;
 * this is not its code).
 */
package com.meltatra.sso;

/**
 * A token that is missing, expired or refused, or a failed login.
 */
public class SSOException extends Exception {

    public SSOException(String msg) {
        super(msg);
    }
}
