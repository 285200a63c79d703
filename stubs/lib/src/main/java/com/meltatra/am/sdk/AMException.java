/*
 * Stand-in for the identity server's access-management SDK (the identity server is an outside
 * product; this is not its code).
 */
package com.meltatra.am.sdk;

/**
 * A missing or already existing entry, or a refused change.
 */
public class AMException extends Exception {

    public AMException(String msg) {
        super(msg);
    }
}
