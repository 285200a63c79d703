package com.meltatra.im.client.api;

import com.meltatra.im.net.ConnectionFactory;
import com.sun.im.service.ApplicationInfo;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionListener;
import com.sun.im.service.CollaborationSessionProvider;
import com.sun.im.service.RegistrationListener;
import com.sun.im.service.util.Worker;

import java.security.Principal;
import java.util.Hashtable;

public class iIMSessionFactory implements CollaborationSessionProvider {
    /**
     * Caches all sessions, identified by the uid/service_host. Note: it
     * is expected that only one session exists for a given uid/service_host
     * combination.
     */
    Hashtable _sessions = new Hashtable();

    /**
     * Instance fields are initialized after the static block has run, so the worker always sees
     * any concurrency override read from the system property.
     */
    Worker _worker = new Worker(concurrency);

    /**
     * the name of the System property to enable debugging
     */
    public static final String debugPropertyName = "com.meltatra.im.client.api.debug";

    /**
     * the name of the System property to set the worker thread concurrency
     */
    public static final String concurrencyName = "com.meltatra.im.client.api.concurrency";

    /**
     * debug flag is set by <code>debugPropertyName</code>
     */
    private static boolean verbose = false;

    /**
     * concurrency level, can be overridden by <code>concurrencyName</code>
     */
    private static int concurrency = 2;

    static {
    	
        // Only the presence of the property is checked; its value is ignored.
        String prop = System.getProperty(debugPropertyName);
        if (prop != null)
            verbose = true;

        prop = System.getProperty(concurrencyName);
        if (prop != null) {
            // A value that fails to parse leaves the default of 2 in place, and the stack trace is
            // printed.
            try {
                concurrency = Integer.parseInt(prop);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    
    
    protected void addRunnable(Runnable r) {
    	_worker.addRunnable(r);
    }
    
    public void register(String serviceURL, RegistrationListener listener) throws CollaborationException {
    	
    }
    
    /**
     * Not supported.
     * 
     * @param principal Principal represents the set of iIM credentials.
     * @param listener SessionListener for connection status.
     * 
     * @throws CollaborationException always.
     */
    public CollaborationSession getSession(    	        
            Principal principal,            
            CollaborationSessionListener listener) throws CollaborationException {
        throw new CollaborationException("Not implemented");
    }

    public CollaborationSession getSession(
        String uid,
        CollaborationSessionListener listener)
        throws CollaborationException {
        throw new CollaborationException("Not implemented");
    }

    public CollaborationSession getSession(
        String serviceHost,
        String uid,
        String sPassword,
        CollaborationSessionListener listener)
        throws CollaborationException {
        // This uses the same cache as the package-level overload, so a session made here is reused
        // there.
        return getSession(serviceHost, uid, sPassword,
                          ConnectionFactory.LOGINTYPE_PRIMARY,
                          listener);
    }

    public void close() {
        // Stopping the worker leaves the cached sessions in the map.
        _worker.stop();
    }
    
    /**
     * Returns the cached session for the uid/service_host, or creates a new one.
     * 
     * @param sServiceHost A resolvable name to connect to.  
     * @param uid A unique identity of the current user.
     */
    CollaborationSession getSession(
        String sServiceHost,
        String uid,
        String sPassword,
        int nAuthType,
        CollaborationSessionListener listener)
        throws CollaborationException {
        // This is the cache key, for example uid "u1" on host "h1" gives "u1[h1]". removeSession
        // must build exactly the same string.
        String sid = uid + "[" + sServiceHost + "]";
        try {
            iIMSession session = (iIMSession)_sessions.get(sid);

            // On a cache hit only the listener is replaced; the password and auth type given here
            // are ignored.
            if (session == null) {
                session =
                    new iIMSession(
                        this,
                        sServiceHost,
                        uid,
                        sPassword,
                        nAuthType,
                        listener);
                _sessions.put(sid, session);
            } else
                session.setSessionListener(listener);
            return session;
        } catch (CollaborationException ce) {
            // If creation fails, any entry for the key is dropped so the next call tries again
            // from scratch.
            _sessions.remove(sid);
            throw ce;
        }
    }

    CollaborationSession getExistingSession(String sServiceHost, String uid)
        throws CollaborationException {
        return (iIMSession)_sessions.get(uid + "[" + sServiceHost + "]");
    }

    CollaborationSession refreshSession(
        String sServiceHost,
        String uid,
        String sPassword,
        int nAuthType,
        CollaborationSessionListener listener)
        throws CollaborationException {
        // Any cached session is logged out first. getSession then returns what the cache holds for
        // the key, or creates a new session if the entry is gone.
        iIMSession session = (iIMSession)getExistingSession(sServiceHost, uid);
        if (session != null)
            session.logout();
        return (iIMSession)getSession(
            sServiceHost,
            uid,
            sPassword,
            nAuthType,
            listener);
    }

    protected void removeSession(iIMSession session) {
        // The key must match the "uid[host]" format used by getSession, or the entry stays cached.
        String key =
            session.getUserId() + "[" + session.getServiceUrl() + "]";

        _sessions.remove(key);
    }

   protected static void debug(String message) {
        if (verbose)
        	System.out.println(message);
    }

	public void setApplicationInfo(ApplicationInfo appinfo)
			throws CollaborationException {
		
	}

	public ApplicationInfo getApplicationInfo() throws CollaborationException {
		return null;
	}
}
