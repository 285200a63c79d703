/*
 * Stand-in for the management framework that the IM server reports to (an outside product; this
 * is not its code).
 */
package com.sun.cmm.cim;

/**
 * The states of a managed element.
 */
public enum OperationalStatus {
    OK, STARTING, STOPPING, STOPPED
}
