package com.meltatra.im.server;

import com.sun.mfwk.instrum.me.statistics.CMM_ServiceAccessURIStatsInstrum;
import com.sun.mfwk.instrum.me.statistics.MfTransaction;

/**
 * One connection accepted on a monitored access point: a connection transaction of the access
 * point's statistics, running from its creation until the connection ends, and the bytes it
 * moves.
 */
public class MonitorConnectionImpl implements MonitorConnection {

    private MfTransaction _t;
    private CMM_ServiceAccessURIStatsInstrum _stats;

    public MonitorConnectionImpl(MfTransaction t, CMM_ServiceAccessURIStatsInstrum stats) {
        _t = t;
        _stats = stats;
        // Started here, so the transaction's time covers the whole connection from its creation.
        _t.start();
    }

    public void bytesRead(int count) {
        _stats.addInboundBytes(count);
    }

    public void bytesWritten(int count) {
        _stats.addOutboundBytes(count);
    }

    /**
     * The statistics count bytes, not packets.
     */
    public void packetSent() {
    }

    public void packetReceived() {
    }

    /**
     * The connection ended normally; ending it again changes nothing.
     */
    public void closed() {
        // Status 0 for a normal end or a reset, 1 for a lost connection: ok and failed in
        // MonitorTransaction's terms.
        _t.stop(0);
    }

    /**
     * The stream was disconnected: the connection ends.
     */
    public void reset() {
        _t.stop(0);
    }

    /**
     * The connection was lost.
     */
    public void dropped() {
        _t.stop(1);
    }
}
