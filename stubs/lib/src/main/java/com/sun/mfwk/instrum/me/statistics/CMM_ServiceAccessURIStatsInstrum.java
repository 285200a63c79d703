/*
 * Stand-in for the management framework that the IM server reports to (an outside product; this
 * is not its code).
 */
package com.sun.mfwk.instrum.me.statistics;

/**
 * The statistics of an access point: its connections as transactions, and the bytes read and
 * written (attributes InboundBytes, OutboundBytes).
 */
public class CMM_ServiceAccessURIStatsInstrum extends CMM_ServiceStatsInstrum {

    public CMM_ServiceAccessURIStatsInstrum() {
        put("InboundBytes", 0L);
        put("OutboundBytes", 0L);
    }

    public void addInboundBytes(long n) {
        add("InboundBytes", n);
    }

    public void addOutboundBytes(long n) {
        add("OutboundBytes", n);
    }
}
