/*
 * Adapts the monitor's service statistics to MonitorService. Each createTransaction call wraps a
 * new request transaction in the nested Transaction, which forwards start, stop, hold and resume
 * to it and does nothing at all when the statistics are null.
 */
package com.meltatra.im.server;

import com.sun.mfwk.instrum.me.CMM_ServiceInstrum;
import com.sun.mfwk.instrum.me.statistics.CMM_ServiceStatsInstrum;
import com.sun.mfwk.instrum.me.statistics.MfTransaction;
import com.sun.mfwk.instrum.me.statistics.MfTransactionType;

/**
 * A monitored service. Its transactions are request transactions of the service's statistics;
 * for a service the monitor does not know (null statistics) they count nothing.
 */
public class MonitorServiceImpl implements MonitorService {

    private CMM_ServiceStatsInstrum _stats;

    public MonitorServiceImpl(CMM_ServiceInstrum service, CMM_ServiceStatsInstrum stats) {
        _stats = stats;
    }

    /**
     * A new transaction for every call; the caller must call start itself, as MessageHandler does
     * right after creating one.
     */
    public MonitorTransaction createTransaction() {
        return new Transaction((_stats != null) ? _stats.getTransaction(MfTransactionType.REQUEST_TYPE) : null);
    }

    private static class Transaction implements MonitorTransaction {

        private MfTransaction _t;

        Transaction(MfTransaction t) {
            _t = t;
        }

        public void start() {
            if (_t != null) {
                _t.start();
            }
        }

        public void stop(int status) {
            if (_t != null) {
                _t.stop(status);
            }
        }

        /**
         * hold and resume map to block and unblock, so time spent queued is bracketed within the
         * transaction.
         */
        public void hold() {
            if (_t != null) {
                _t.block();
            }
        }

        public void resume() {
            if (_t != null) {
                _t.unblock();
            }
        }
    }
}
