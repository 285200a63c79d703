package com.meltatra.im.server;

/**
 * The server's monitoring: its operational status and the monitored caches, access points and
 * services.
 */
public interface MonitorInterface {

    /**
     * Called in the order starting, running, stopping, stopped, from NMS.start and NMS.shutdown.
     */
    public void starting();

    public void running();

    public void stopping();

    public void stopped();

    public MonitorCache getCache(String name);

    public MonitorAccessPoint getAccessPoint(String name);

    public MonitorService getService(String name);
}
