package com.meltatra.im.server;

/**
 * One request served by a monitored service, timed from start to stop. Status at stop: 0 ok,
 * 1 failed, 2 refused (an error reply). hold and resume bracket the time it waits in a queue.
 */
public interface MonitorTransaction {

    public void start();

    /**
     * Ends the timing begun by start; each started transaction needs one stop.
     */
    public void stop(int status);

    public void hold();

    public void resume();
}
