/*
 * Decides whether a host may be used as a redirect target, combining cached per-host status with
 * live TCP checks. The static hostAlive routes calls to one shared instance whose hostAliveImpl
 * rejects hosts marked unavailable, and forces a blocking check through findIfServerAlive when the
 * status is unknown, when the same user asks again within the user window, or when the host was
 * reported alive too often within the server window. Check results pass through hostAvailable,
 * which records the status and, when a host turns unavailable, starts a HostAvailabilityMonitor
 * that later reports it available again.
 */
package com.meltatra.im.server.redirect;

import com.meltatra.im.server.Log;
import com.meltatra.im.server.ServerConfig;

import java.util.HashMap;
import java.util.Map;

import org.jabberstudio.jso.JID;

public class HostHealthChecker   implements HostAvailabilityListener, Constants {
    
    /**
     * Caches one HostInfo per host string as passed in; srv and srv:5222 get separate objects, but
     * these are equal, so they share entries in the status maps and history lists.
     */
    private Map hostInfoMap = new HashMap(); // HostInfo

    private Map hostStatusMap = new HashMap(); // HostInfo

    /**
     * Created when the class loads, so the server configuration is read at that point.
     */
    private static HostHealthChecker instance = new HostHealthChecker();
    
    /**
     * Holds each user JID given a true answer, so that user's next request within the window
     * forces a live check.
     */
    private HistoryList userOneMinuteList;
    /**
     * Counts true answers per host since its entry was created; entries expire after the server
     * window.
     */
    private HistoryList serverOneMinuteList;
    private int maxCount = FREQUENT_SERVER_RECONNECT_COUNT;        
    /**
     * Maps HostInfo to the HostStatusChecker running for it; its monitor is also the wait and
     * notify point for checker results.
     */
    private Map hostStatusCheckerMap;
    
    public HostHealthChecker() {
        init();        
        hostStatusCheckerMap = new HashMap();
    }

    private void init() {
        ServerConfig sc = ServerConfig.getServerConfig();
        if ( null == sc )  {
            long userReconnectTime = USER_RECONNECT_TRIGGER_TIME * 1000;
            long serverReconnectTime = SERVER_RECONNECT_TRIGGER_TIME * 1000;
            
            userOneMinuteList = new HistoryList(userReconnectTime);
            serverOneMinuteList = new HistoryList(serverReconnectTime);
            
            maxCount = FREQUENT_SERVER_RECONNECT_COUNT;        
            
            return ;
        } 
            
        // Poll times are configured in seconds and turned into milliseconds; with no configuration
        // both windows are 60 s and maxCount is 10.
        long userReconnectTime = sc.getIntegerValue(USER_POLL_TIME_KEY, USER_RECONNECT_TRIGGER_TIME) * 1000L;
        long serverReconnectTime = sc.getIntegerValue(SERVER_POLL_TIME_KEY, SERVER_RECONNECT_TRIGGER_TIME) * 1000L;
        
        userOneMinuteList = new HistoryList(userReconnectTime);
        serverOneMinuteList = new HistoryList(serverReconnectTime);
        
        maxCount = sc.getIntegerValue(SERVER_POLL_COUNT_KEY, FREQUENT_SERVER_RECONNECT_COUNT);
        
    }

    public static boolean hostAlive(String host, JID uid) {
        if ( null == host ) {
            throw new IllegalArgumentException("host == null");
        }
        host = host.trim();
    
        return instance.hostAliveImpl( host, uid );
    }

    private boolean hostAliveImpl(String host, JID uid) {
        boolean hint = false;       
    
        if(Log.dbgon())
            Log.debug("hostAliveImpl : host - "+ host + " , uid - "+ uid);

        if ( null != uid ) {
            // Removing the entry both tests for a recent request and consumes it, so each stored
            // request yields at most one hint.
            hint = null != userOneMinuteList.remove(uid);
            
            if(Log.dbgon()) Log.debug("hostAliveImpl : user hint : "+ hint);
        }
    
        HostInfo hostinfo = getHostInfo(host);
        boolean statusCheckInProgress = false;
        String status ;
        
        synchronized ( this ) {
            status = getStatus(hostinfo);
            
            if(Log.dbgon()) Log.debug("hostAliveImpl : host "+ host + " , status : "+ status);
            
            if ( null == status ) {
                if(Log.dbgon()) Log.debug("hostAliveImpl : unknown status , so setting hint == true : host " + host);            
                hint = true;
            } else {
                if( status.equals(HOST_UNAVAILABLE) ) {
                    Log.info("hostAliveImpl : UNAVAILABLE : host "+ host);
                    return false;
                }

                // why wait for callback ? if this is a status check
                if ( status.equals( HOST_STATUS_CHECK_IN_PROGRESS ) ) {
                    if ( Log.dbgon() ) Log.debug("hostAliveImpl : status check in progress : host " + host);

                    statusCheckInProgress = true;
                }                                
            }
        }
        
        boolean serverFrequentRedirection = false;
        if ( !hint && !statusCheckInProgress ) {
            // Held across the get and the remove so no other thread changes the entry in between;
            // HistoryList's methods take the same lock again, which Java allows for the thread
            // already holding it.
            synchronized (serverOneMinuteList.synchLock) {
                HistoryList.HistoryListEntry entry = serverOneMinuteList.get(hostinfo);
                
                // Example with maxCount 10: the first true answer creates count 1 and each later
                // one adds 1, so on the eleventh request within the window count is 10, the check
                // is forced and the entry removed, restarting the count at 1 below.
                if ( null != entry && entry.count >= maxCount ) {
                    serverFrequentRedirection = true;
                    serverOneMinuteList.remove(hostinfo);
                                       
                    if(Log.dbgon()) Log.debug("hostAliveImpl : too many frequent requests for host , forcing status check : host "+ host);
                }                    
            }
        }
        
        if ( hint || serverFrequentRedirection || statusCheckInProgress )  {
            // The caller blocks until the live check ends; a false result returns at once without
            // touching either history list.
            if (!findIfServerAlive(hostinfo , statusCheckInProgress)) {
    
                Log.info("hostAliveImpl : UNAVAILABLE host "+ host);        
    
                return false;
            }            
        } 
        
        synchronized (serverOneMinuteList.synchLock) {
            // Incrementing count does not refresh the timestamp, so the window runs from the
            // entry's creation.
            HistoryList.HistoryListEntry entry = serverOneMinuteList.get(hostinfo);
            
            if ( null == entry ) {
                serverOneMinuteList.put(hostinfo, null);
                if(Log.dbgon()) Log.debug("hostAliveImpl : adding new entry host "+ host);
            } else {
                entry.count ++;
                if(Log.dbgon()) Log.debug("hostAliveImpl : entry count "+ entry.count + " host "+ host);
            }            
        }                
        
        userOneMinuteList.put(uid, null);
        
        return true;        
    }
    
    private synchronized HostInfo getHostInfo(String host) {
        HostInfo hostInfo = (HostInfo) hostInfoMap.get(host);
        if ( null == hostInfo ) {            
            hostInfo = new HostInfo(host);
            hostInfoMap.put(host , hostInfo);
        }
        
        return hostInfo;        
    }
    
    /**
     * Takes no lock itself; hostAliveImpl and hostAvailable call it and getStatus inside
     * synchronized(this).
     */
    private void updateStatus( HostInfo hostInfo, String status ) {
        hostStatusMap.put(hostInfo, status);
        if(Log.dbgon()) Log.debug("hostinfo : "+ hostInfo + " new status : "+  status);
    }
    
    private String getStatus( HostInfo hostInfo  ) {
        String status = (String) hostStatusMap.get( hostInfo );
        
        return status ;
    }
    
    /**
     * Records the new status and starts a monitor only when the host changes to unavailable from
     * unknown or from another status, so repeated failure reports start no further monitors; the
     * monitor is started outside the lock.
     */
    public void hostAvailable(HostInfo host, boolean availability) {
        boolean startMonitor = false;
        
        synchronized(this) {
            if(Log.dbgon()) Log.debug("hostAvailable : host - "+ host+ " , available :"+ availability);
            
            String prevStatus = getStatus(host);
            String newStatus = availability ? HOST_AVAILABLE : HOST_UNAVAILABLE ;
            updateStatus(host, newStatus);
            
            if ( availability ) {        
                // OK
            } else {                
                /* unavailable */
                startMonitor = null == prevStatus || !prevStatus.equals(newStatus);                    
            }            
        }
        
        if ( startMonitor ) {
            if(Log.dbgon()) Log.debug("hostAvailable : Monitor started for host - "+ host);
            
            HostAvailabilityMonitor monitor = new HostAvailabilityMonitor(host);
            monitor.addHostAvailabilityListener(this);
    
            monitor.start();
        }        
    }


    /**
     * Concurrent callers for the same host share one HostStatusChecker, wait on it and all read
     * its result.
     */
    protected boolean findIfServerAlive( HostInfo hostinfo, boolean statusCheckInProgress ) {
        boolean retval = false;
        
        synchronized(hostStatusCheckerMap){
            HostStatusChecker checker = (HostStatusChecker) hostStatusCheckerMap.get(hostinfo);
            if ( null == checker ) {
                // No checker while a check was reported in progress means it already finished, so
                // the stored status is answered without pinging again.
                if ( statusCheckInProgress ) {
                    String status = getStatus(hostinfo);
                    assert null != status;
                    assert !status.equals( HOST_STATUS_CHECK_IN_PROGRESS );
                    
                    if(Log.dbgon()) Log.debug("findIfServerAlive : HostStatusChecker already terminated : "+ status);
                    
                    return status.equals(HOST_AVAILABLE);
                } else { // status check
                    if(Log.dbgon()) Log.debug("findIfServerAlive : Starting new HostStatusChecker for host - "+ hostinfo);
                    
                    // The checker sets its status before running this callback, which needs the
                    // map's lock; a waiting thread gives that lock up inside wait.
                    checker = new HostStatusChecker(hostinfo, new Runnable() {
                        public void run() {
                            synchronized(hostStatusCheckerMap){
                                hostStatusCheckerMap.notifyAll();
                            }                            
                        }
                    });
                    checker.start();                    
                    hostStatusCheckerMap.put(hostinfo, checker);
                }
            } else {
                if(Log.dbgon()) Log.debug("findIfServerAlive : HostStatusChecker already running for : "+ hostinfo );                                
            }
                        
            boolean done = false;
            // Re-tests the checker's status after every wakeup, since notifyAll wakes all waiters
            // and interrupts are ignored.
            while ( !done ) {
                if ( checker.getStatus().equals( HOST_STATUS_CHECK_IN_PROGRESS )) {
                    try {                                                
                        hostStatusCheckerMap.wait();                                                
                    } catch ( InterruptedException iEx ) {                        
                    }
                } else {
                    done = true;
                }
            }    
            // Removed once the result is ready, so the next request for this host starts a fresh
            // checker.
            hostStatusCheckerMap.remove(hostinfo);
            
            if(Log.dbgon()) Log.debug("findIfServerAlive : checker status : "+ checker.getStatus());                                
            
            assert checker.getStatus().equals(HOST_AVAILABLE) || checker.getStatus().equals(HOST_UNAVAILABLE) ;                    
                    
            retval = checker.getStatus().equals(HOST_AVAILABLE);
            
            hostAvailable(hostinfo, retval);
        }
           
        return retval;
    }  
}
