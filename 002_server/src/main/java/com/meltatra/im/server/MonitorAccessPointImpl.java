/*
 * Connects service-access-point statistics to MonitorAccessPoint by handing out one
 * MonitorConnectionImpl per connection, each recording into the same stats object.
 */
package com.meltatra.im.server;

import com.sun.mfwk.instrum.me.CMM_ServiceAccessURIInstrum;
import com.sun.mfwk.instrum.me.statistics.CMM_ServiceAccessURIStatsInstrum;
import com.sun.mfwk.instrum.me.statistics.MfTransactionType;

/*
**
**  MonitorAccessPointImpl
**
**
*/
public class MonitorAccessPointImpl implements MonitorAccessPoint {

    private CMM_ServiceAccessURIInstrum accessPoint = null;
    private CMM_ServiceAccessURIStatsInstrum stats = null;

    public MonitorAccessPointImpl(CMM_ServiceAccessURIInstrum sap, 
                                  CMM_ServiceAccessURIStatsInstrum sapstats) {
        accessPoint = sap;
        stats = sapstats;
    } 

    /**
     * Starts a connection-type transaction on the stats object for each call; on any exception the
     * stack trace is logged and null is returned, so callers must handle null.
     */
    public MonitorConnection getConnection() {
        MonitorConnection connection =null;
        try {
            connection = new MonitorConnectionImpl(stats.getTransaction(MfTransactionType.CONNECTION_TYPE), stats);
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
        return connection;
    }
}
