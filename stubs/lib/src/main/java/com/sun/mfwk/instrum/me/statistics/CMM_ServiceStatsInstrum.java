/*
 * Stand-in for the management framework that the IM server reports to (an outside product; this
 * is not its code).
 */
package com.sun.mfwk.instrum.me.statistics;

import com.sun.cmm.CMM_Object;

/**
 * The statistics of a service: the counters that its transactions change (attributes
 * TransactionsStarted, TransactionsActive, TransactionsBlocked, TransactionsCompleted,
 * TransactionsFailed, TransactionsRefused).
 */
public class CMM_ServiceStatsInstrum extends CMM_Object {

    public CMM_ServiceStatsInstrum() {
        for (String c : new String[] {"Started", "Active", "Blocked", "Completed", "Failed", "Refused"}) {
            put("Transactions" + c, 0L);
        }
    }

    /**
     * A new transaction counted in these statistics (every type is counted alike).
     */
    public MfTransaction getTransaction(MfTransactionType type) {
        return new MfTransaction(this);
    }

    void count(String counter, long delta) {
        add("Transactions" + counter, delta);
    }
}
