/*
 * Stand-in for the identity server's internal authentication API (the identity server is an
 * outside product; this is not its code).
 */
package com.sun.identity.authentication.internal;

import java.security.Principal;

/**
 * A user named by the DN of its entry, or by its uid.
 */
public class AuthPrincipal implements Principal {

    private final String name;

    public AuthPrincipal(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
