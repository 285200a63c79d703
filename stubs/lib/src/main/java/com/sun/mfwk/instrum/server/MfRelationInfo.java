/*
 * Stand-in for the management framework that the IM server reports to (an outside product; this
 * is not its code).
 */
package com.sun.mfwk.instrum.server;

/**
 * The type of a relation to make.
 */
public class MfRelationInfo {

    MfRelationType type;

    MfRelationInfo() {
    }

    public void setType(MfRelationType type) {
        this.type = type;
    }
}
