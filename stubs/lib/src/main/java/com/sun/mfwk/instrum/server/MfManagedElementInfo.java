/*
 * Stand-in for the management framework that the IM server reports to (an outside product; this
 * is not its code).
 */
package com.sun.mfwk.instrum.server;

/**
 * The type and name of a managed element to make.
 */
public class MfManagedElementInfo {

    MfManagedElementType type;
    String name;

    MfManagedElementInfo() {
    }

    public void setType(MfManagedElementType type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }
}
