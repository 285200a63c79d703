/*
 * Stand-in for the identity server's policy API (the identity server is an outside product; this
 * is not its code).
 */
package com.sun.identity.policy;

/**
 * A resource that a rule applying to the user names.
 */
public class ProtectedResource {

    private final String name;

    ProtectedResource(String name) {
        this.name = name;
    }

    public String getResourceName() {
        return name;
    }
}
