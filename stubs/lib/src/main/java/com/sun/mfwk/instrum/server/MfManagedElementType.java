/*
 * Stand-in for the management framework that the IM server reports to (an outside product; this
 * is not its code).
 */
package com.sun.mfwk.instrum.server;

/**
 * The kinds of managed element.
 */
public enum MfManagedElementType {
    CMM_APPLICATION_SYSTEM, CMM_STATISTICAL_RUNTIME_OVERVIEW, CMM_SERVICE, CMM_SERVICE_STATS,
    CMM_SERVICE_ACCESS_URI, CMM_SERVICE_ACCESS_URI_STATS
}
