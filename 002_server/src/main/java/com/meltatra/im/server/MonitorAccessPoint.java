package com.meltatra.im.server;

/*
**
**  MonitorAccessPoint - Monitor Access Point
**
**
*/
public interface MonitorAccessPoint {

    /**
     * Returns a monitor for one connection. The implementation may return null.
     */
    public MonitorConnection getConnection(); 
}
