/*
 * Keeps a map of keys to timestamped entries that expire after a fixed age, swept by a daemon
 * thread started in the constructor. Callers put, look up and remove keys; each entry records when
 * it was put, a count starting at 1 and an optional payload. Map access in this class goes through
 * synchLock, which is public so a caller can hold it across a get and a change to the returned
 * entry, as HostHealthChecker does.
 */
package com.meltatra.im.server.redirect;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HistoryList implements Runnable {
    
    /**
     * Expiry age in milliseconds; one quarter of it is the sweep interval.
     */
    private long cleanupTime;

    public final Object synchLock = new Object();
    private final Map enteries = new HashMap();
    
    public HistoryList(long cleanupTime) {
        if(cleanupTime <= 0)
            throw new IllegalArgumentException("cleanupTime : "+ cleanupTime + " should be > 0");
        
        this.cleanupTime = cleanupTime;

        Thread th = new Thread(this);
        th.setDaemon(true);
        th.start();
    }

    public void run() {
        boolean done = false;
        
        while ( !done ) {
            try {                
                // start wait ...
                long startTime = System.currentTimeMillis();
                boolean sleepCheck = true;
                while ( sleepCheck ) {
                    // Sleeps until a quarter of cleanupTime has passed, recomputing the remainder
                    // after each interrupt. Example: cleanupTime 60000 gives a sweep every 15 s,
                    // so an entry is dropped between 60 and 75 s after it was put.
                    long timeleft = (cleanupTime / 4)  - ( System.currentTimeMillis() - startTime );
                    if ( timeleft <= 0 )
                        break;
                    try {
                        Thread.currentThread().sleep(timeleft);
                    } catch ( InterruptedException iEx ) {                        
                    }
                }
                
                // Housekeeping
                synchronized(synchLock){
                    Iterator iter = enteries.keySet().iterator();
                    long currentTime = System.currentTimeMillis();

                    while ( iter.hasNext() ) {
                        Object key = iter.next();
                        HistoryListEntry value = (HistoryListEntry) enteries.get(key);
                        
                        if(currentTime - value.timestamp >= cleanupTime) {
                            // Removing through the iterator avoids a
                            // ConcurrentModificationException while walking the key set.
                            iter.remove();
                        }                    
                    }                    
                }
                
            } catch (Exception ex) {
                // The exception is printed and the loop carries on, so one failure does not stop
                // later sweeps.
                System.err.println("Unexcepted exception : "+ ex);
                ex.printStackTrace();
            }
        }
    }
    
    public boolean contains(Object entry){
        boolean containsKey;
        synchronized(synchLock){
            containsKey = enteries.containsKey(entry);
        }
        
        return containsKey;
    }
    
    public HistoryListEntry get(Object entry) {
        HistoryListEntry entry1;
        
        synchronized(synchLock){
            entry1 = (HistoryListEntry) enteries.get(entry);
        }
        
        return entry1;
    }
    
    public Object remove(Object entry) {
        Object o;
        
        synchronized(synchLock){
            o = enteries.remove(entry);    
        }
        
        return o;
    }
    
    /**
     * Replaces any existing entry for the key, so its timestamp restarts and its count goes back
     * to 1.
     */
    public void put(Object entry, Object payload) {
        HistoryListEntry value = new HistoryListEntry();
        value.payload = payload;
        synchronized(synchLock){
            enteries.put(entry, value);
        }
    }
    
    public class HistoryListEntry {
        public long timestamp = System.currentTimeMillis();
        public int count = 1;
        public Object payload;
    }            
}
