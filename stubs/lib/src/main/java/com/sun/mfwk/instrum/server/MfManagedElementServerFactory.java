/*
 * Stand-in for the management framework that the IM server reports to (an outside product; this
 * is not its code).
 */
package com.sun.mfwk.instrum.server;

/**
 * Makes the element server of a product.
 */
public class MfManagedElementServerFactory {

    public static MfManagedElementServer makeManagedElementServer() {
        return new MfManagedElementServer();
    }
}
