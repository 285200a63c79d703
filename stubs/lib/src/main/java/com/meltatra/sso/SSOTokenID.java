/*
 * Stand-in for the identity server's single sign-on API (the identity server is an outside product;
 * this is not its code).
 */
package com.meltatra.sso;

/**
 * The id of a token; toString() is the id a client hands on.
 */
public class SSOTokenID {

    private final String id;

    SSOTokenID(String id) {
        this.id = id;
    }

    public String toString() {
        return id;
    }
}
