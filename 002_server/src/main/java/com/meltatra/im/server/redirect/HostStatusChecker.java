/*
 * Runs one reachability check for a host on a daemon thread and exposes the outcome through
 * getStatus. The status is HOST_STATUS_CHECK_IN_PROGRESS from construction until the ping ends,
 * then HOST_AVAILABLE or HOST_UNAVAILABLE, after which the callback runs so waiting threads can
 * read it.
 */
package com.meltatra.im.server.redirect;

public class HostStatusChecker  implements Runnable, Constants {
    private HostInfo hostinfo;
    private boolean started = false;
    private String status;

    private Runnable callback;        
    
    public HostStatusChecker(HostInfo hostinfo, Runnable callback) {
        this.hostinfo = hostinfo;
        this.started = false;
        setStatus(HOST_STATUS_CHECK_IN_PROGRESS);
        this.callback = callback;
    }
  
    public synchronized void start() {
        if(started)
            throw new IllegalStateException("Already started !");            
        
        Thread th = new Thread(this);
        th.setDaemon(true);
        th.start();
    }

    public void run() {
        HostAvailabilityMonitor monitor = new HostAvailabilityMonitor(hostinfo);
        // Uses only the monitor's single pingHost call; no monitor thread or listeners are
        // involved.
        boolean alive = monitor.pingHost();
        setStatus( alive ? HOST_AVAILABLE : HOST_UNAVAILABLE );
        
        callback.run();
    }

    public String getStatus() {
        return status;
    }

    protected void setStatus( String status ) {
        this.status = status;
    }
}
