/*
 * Stand-in for the management framework that the IM server reports to (an outside product; this
 * is not its code).
 */
package com.sun.mfwk.instrum.me.statistics;

/**
 * What a transaction measures: a connection, or a request to a service.
 */
public enum MfTransactionType {
    CONNECTION_TYPE, REQUEST_TYPE
}
