/*
 * Callbacks that record per-connection statistics: bytes, packets, close or drop, and resetting
 * the counts.
 */
package com.meltatra.im.server;

/*
**
**  MonitorConnection - Monitor Connection
**
**
*/
public interface MonitorConnection {

    public void bytesRead (int count);

    public void bytesWritten (int count);

    public void packetSent();

    public void packetReceived();

    public void closed();
    // Reset statistics
    public void reset();
    public void dropped();
}
