/*
 * Stand-in for the management framework that the IM server reports to (an outside product; this
 * is not its code).
 */
package com.sun.mfwk.instrum.me.statistics;

/**
 * One connection or request, counted in the statistics that made it: started, active while
 * running, blocked while held, and at its end completed, failed or refused.
 */
public class MfTransaction {

    private final CMM_ServiceStatsInstrum stats;
    private boolean running;
    private boolean blocked;

    MfTransaction(CMM_ServiceStatsInstrum stats) {
        this.stats = stats;
    }

    public synchronized void start() {
        if (!running) {
            running = true;
            stats.count("Started", 1);
            stats.count("Active", 1);
        }
    }

    public synchronized void block() {
        if (running && !blocked) {
            blocked = true;
            stats.count("Blocked", 1);
        }
    }

    public synchronized void unblock() {
        if (blocked) {
            blocked = false;
            stats.count("Blocked", -1);
        }
    }

    /**
     * Ends the transaction: status 0 completed, 1 failed, any other refused.
     */
    public synchronized void stop(int status) {
        if (running) {
            unblock();
            running = false;
            stats.count("Active", -1);
            stats.count(status == 0 ? "Completed" : status == 1 ? "Failed" : "Refused", 1);
        }
    }
}
