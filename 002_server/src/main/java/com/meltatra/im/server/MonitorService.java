package com.meltatra.im.server;

/**
 * A monitored service; each request it serves is one transaction.
 */
public interface MonitorService {

    /**
     * Returns a transaction not yet started; the caller starts it and must stop it.
     */
    public MonitorTransaction createTransaction();
}
