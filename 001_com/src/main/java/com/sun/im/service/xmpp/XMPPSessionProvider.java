package com.sun.im.service.xmpp;

import com.sun.im.service.ApplicationInfo;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionListener;
import com.sun.im.service.CollaborationSessionProvider;
import com.sun.im.service.RegistrationListener;
import com.sun.im.service.util.ReflectUtil;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * XMPPSessionProvider is the entry point for creating new XMPPSession
 * instances. This is an implementation of the CollaborationSessionProvider
 * interface and acts as a factory for XMPPSession.
 */
public class XMPPSessionProvider implements CollaborationSessionProvider {

    private org.netbeans.lib.collab.xmpp.XMPPSessionProvider _provider;

    static {
        // Runs when the class loads, so renamed properties are in place before any constructor
        // builds the library provider.
        init();
    }

    /**
     * Calling this again is harmless. A later run copies only where the new name is still unset.
     */
    public static void init() {
        // Translate deprecated properties to new property names
        String[] oldProps = new String[] {
            "com.sun.im.service.xmpp.log",
            "com.sun.im.service.xmpp.concurrency",
            "com.sun.im.service.xmpp.session.keepaliveinterval",
            "com.sun.im.service.xmpp.httpbind.ConnectionProvider"
        };
        // Entry i here is the new name for entry i in oldProps, so both arrays must keep the same
        // length and order. For example, com.sun.im.service.xmpp.log=x yields
        // org.netbeans.lib.collab.xmpp.log=x.
        String[] newProps = new String[] {
            "org.netbeans.lib.collab.xmpp.log",
            "org.netbeans.lib.collab.xmpp.concurrency",
            "org.netbeans.lib.collab.xmpp.session.keepaliveinterval",
            "org.netbeans.lib.collab.xmpp.httpbind.ConnectionProvider"
        };
        for (int i=0; i<oldProps.length; i++) {
            String value = System.getProperty(oldProps[i]);
            // When both names are set, the new name's value wins and the old one is ignored.
            if (value != null && System.getProperty(newProps[i]) == null) {
                // Copy the deprecated property's value to the new name
                // unless the new one is already set.
                System.setProperty(newProps[i], value);
            }
        }
    }

    public XMPPSessionProvider() {
        _provider = new org.netbeans.lib.collab.xmpp.XMPPSessionProvider();
    }

    public XMPPSessionProvider(org.netbeans.lib.collab.xmpp.XMPPSessionProvider
      provider) {
        _provider = provider;
    }

    /**
     * A private logger.
     */
    private static Logger logger;

    static {
        // This static block runs after the init() block above. init() does not log, so the order
        // causes no problem.
        logger = LogManager.getLogger("com.sun.im.service.xmpp");
    }

    /**
     * log debug information.
     */
    public static void debug(String msg) {
        logger.debug(msg);
    }

    /**
     * log debug information.
     */
    public static void debug(String msg, Throwable t) {
        logger.debug(msg, t);
    }

    /**
     * log severe errors.
     */
    public static void error(String msg) {
        logger.error(msg);
    }

    /**
     * log severe errors.
     */
    public static void error(String msg, Throwable t) {
        logger.error(msg, t);
    }

     /**
      * log fatal errors.
      */
    public static void fatal(String msg) {
        logger.fatal(msg);
    }

    /**
      * log fatal errors.
      */
    public static void fatal(String msg, Throwable t) {
        logger.fatal(msg, t);
    }

    /**
      * log warnings.
      */
    public static void warning(String msg) {
        logger.warn(msg);
    }

    /**
     * log warnings.
     */
    public static void warning(String msg, Throwable t) {
        logger.warn(msg, t);
    }

    /**
     * log info messages.
     */
    public static void info(String msg) {
        logger.info(msg);
    }

    /**
     * log info messages.
     */
    public static void info(String msg, Throwable t) {
        logger.info(msg, t);
    }

    /**
     * Closes the SessionProvider.
     */
    public void close() {
        _provider.close();
    }

    /**
     * @return an instance of CollaborationSession for the given parameters
     * @param serviceUrl the server to connect to
     * @param loginName user name
     * @param password password
     * @param collaborationSessionListener CollaborationSessionListener
     * @throws CollaborationException
     */
    public CollaborationSession getSession(String serviceUrl,
      String loginName, String password,
      CollaborationSessionListener collaborationSessionListener)
      throws com.sun.im.service.CollaborationException {
        try {
            org.netbeans.lib.collab.CollaborationSessionListener l = null;
            // A null listener is passed to the library as null rather than wrapped.
            if (collaborationSessionListener != null)
                l = new WrapperCollaborationSessionListener(
                  collaborationSessionListener);
            // The library session is mapped to its API wrapper, an XMPPSession.
            return (CollaborationSession)ReflectUtil.getDelegatorObject(
                    _provider.getSession(serviceUrl, loginName, password, l));
        } catch (org.netbeans.lib.collab.CollaborationException e) {
            throw (com.sun.im.service.CollaborationException)
              ReflectUtil.getDelegatorObject(e);
        }
    }

    /**
     * Registers the user to the server.
     * @param serviceURL the server to register with.
     */
    public void register(final String serviceURL, RegistrationListener listener)
    throws com.sun.im.service.CollaborationException {
        try {
            org.netbeans.lib.collab.RegistrationListener l = null;
            if (listener != null)
                l = new WrapperRegistrationListener(listener);
            _provider.register(serviceURL, l);
        } catch (org.netbeans.lib.collab.CollaborationException e) {
            throw (com.sun.im.service.CollaborationException)
              ReflectUtil.getDelegatorObject(e);
        }
    }

    /**
     * sets the given application info.
     * @param appinfo the ApplicationInfo to be set.
     */
    public void setApplicationInfo(ApplicationInfo appinfo)
    throws com.sun.im.service.CollaborationException {
        try {
            // appinfo must not be null. A null value throws NullPointerException before the
            // library is called.
            _provider.setApplicationInfo((org.netbeans.lib.collab.
              ApplicationInfo)appinfo.getDelegatedObject());
        } catch (org.netbeans.lib.collab.CollaborationException e) {
            throw (com.sun.im.service.CollaborationException)
              ReflectUtil.getDelegatorObject(e);
        }
    }

    /**
     * gets the application info.
     * @return the applicationInfo.
     */
    public ApplicationInfo getApplicationInfo()
    throws com.sun.im.service.CollaborationException {
        try {
            return (ApplicationInfo)ReflectUtil.getDelegatorObject(
                    _provider.getApplicationInfo());
        } catch (org.netbeans.lib.collab.CollaborationException e) {
            throw (com.sun.im.service.CollaborationException)
              ReflectUtil.getDelegatorObject(e);
        }
    }

}
