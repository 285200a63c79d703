/*
 * Stand-in for the management framework that the IM server reports to (an outside product; this
 * is not its code).
 */
package com.sun.cmm.cim;

/**
 * Where an application system runs.
 */
public enum Distribution {
    LOCAL
}
