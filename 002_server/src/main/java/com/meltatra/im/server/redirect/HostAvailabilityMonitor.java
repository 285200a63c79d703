/*
 * Watches one host until it accepts a TCP connection, then tells its listeners once that the host
 * is available. start runs the polling loop on a daemon thread; pingHost can also be called alone
 * for a single check, as HostStatusChecker does. Listeners must be added before the loop ends: the
 * terminated flag, set under the listener list's lock, makes later additions throw
 * IllegalStateException.
 */
package com.meltatra.im.server.redirect;

import java.io.IOException;
import java.net.Socket;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class HostAvailabilityMonitor implements Runnable {
    private boolean started = false;    
    private boolean moniterTerminated = false;
    private HostInfo hostInfo = null;
    private final List listenerList = new LinkedList();

    public HostAvailabilityMonitor(HostInfo hostInfo){
        this.hostInfo = hostInfo;        
    }

    public void addHostAvailabilityListener(HostAvailabilityListener listener) {
        if(null != listener){
            synchronized(listenerList) {
                if(moniterTerminated){
                    throw new IllegalStateException("Monitor already terminated !");        
                }
                listenerList.add(listener);
            }
        }
    }

    public synchronized void start() {
        if(started)
            throw new IllegalStateException("Already started !");            
        
        Thread th = new Thread(this);
        th.setDaemon(true);
        started = true;
        th.start();
    }

    /**
     * Hook run on a connected socket; this default just closes it, and pingHost closes it again in
     * its finally block, which has no further effect.
     */
    protected void handleConnection(Socket sock) throws IOException{
        sock.close();
    }

    /**
     * Gives true when a socket to the host and port opens and handleConnection returns; any
     * IOException, such as a refused connection or an unknown host, gives false.
     */
    public boolean pingHost() {
        Socket sock = null;
        boolean alive = false;
        try {
            sock = new Socket(hostInfo.getHost(), hostInfo.getPort());
            handleConnection(sock);
            alive = true;
        } catch (IOException ioEx) {
            alive = false;
        } finally {
            if(null != sock){
                try {
                    sock.close();
                } catch ( IOException ioEx ) {
                }                
                sock = null;        
            }            
        }
        return alive;
    }

    public void run() {
        boolean done = false;
        
        while ( !done ) {
            // Retries every 10 seconds until the host answers; an interrupt only cuts a wait short
            // and does not end the loop.
            done = pingHost();
            if ( !done ) {
                try {
                    Thread.currentThread().sleep(10 *1000);
                } catch ( InterruptedException ie ) {                    
                }
            }            
        }
        
        synchronized(listenerList){
            moniterTerminated = true;
        }
        
        Iterator iter = listenerList.iterator();
        while (iter.hasNext()) {
            HostAvailabilityListener listener = (HostAvailabilityListener) iter.next();
            // Each listener's exception is caught so the remaining listeners are still notified.
            try {
                listener.hostAvailable(getHostInfo(), true);
            } catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     *  @return the hostInfo
     */
    public HostInfo getHostInfo() {
        return hostInfo;
    }

}
