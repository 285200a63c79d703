/*
 * Stand-in for the management framework that the IM server reports to (an outside product; this
 * is not its code).
 */
package com.sun.mfwk.instrum.server;

/**
 * The kinds of relation between managed elements.
 */
public enum MfRelationType {
    CMM_ASSOCIATED_APPSYSTEM_OVERVIEW_STATISTICS, CMM_HOSTED_SERVICE, CMM_HOSTED_ACCESS_POINT,
    CMM_ELEMENT_STATISTICAL_DATA
}
