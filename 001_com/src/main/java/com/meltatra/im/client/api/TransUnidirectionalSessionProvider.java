/*
 * Provides collaboration sessions by trying an XMPP provider first and falling back to a legacy
 * iIMSessionFactory only when the XMPP attempt fails with a stream-level error. The XMPP provider
 * exists from construction. The legacy one is created on the first fallback and then kept, so
 * close must allow for it being absent. Registration and application info calls reach only the
 * XMPP provider.
 */
package com.meltatra.im.client.api;

import com.meltatra.im.net.ConnectionFactory;
import com.sun.im.service.ApplicationInfo;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionListener;
import com.sun.im.service.CollaborationSessionProvider;
import com.sun.im.service.RegistrationListener;

public class TransUnidirectionalSessionProvider implements CollaborationSessionProvider
{
    /**
     * Stays null until getSession first falls back; once created it is reused for every later
     * fallback.
     */
    CollaborationSessionProvider _legacyProvider;
    CollaborationSessionProvider _xmppProvider;

    public TransUnidirectionalSessionProvider() {
	_xmppProvider = new com.sun.im.service.xmpp.XMPPSessionProvider();
    }

    public void close() {
	_xmppProvider.close();
        if (_legacyProvider != null) {
	    _legacyProvider.close();
        }
    }

    public CollaborationSession getSession(String serviceUrl, String loginName, 
        String password, CollaborationSessionListener listener) throws CollaborationException {

	try {
	    return _xmppProvider.getSession(serviceUrl, loginName, password, listener);
	} catch (CollaborationException ce) {
	    Throwable t = ce.getCause();
	    // Only a failure whose cause is a jso StreamException triggers the retry; any other
	    // CollaborationException, including one with no cause, goes straight back to the caller.
	    if (t instanceof org.jabberstudio.jso.StreamException) {
		// retry with legacy provider
		if (_legacyProvider == null) {
		    _legacyProvider = new iIMSessionFactory();
		}
		// The cast is needed because the variant taking a login type exists on iIMSessionFactory,
		// not on the provider interface; the retry always uses the secondary login type.
		return ((iIMSessionFactory)_legacyProvider).getSession(serviceUrl, loginName, 
			password, ConnectionFactory.LOGINTYPE_SECONDARY, listener);
	    }
	    // rethrow, not XMPP exception
	    throw ce;
        }
    }

    public void register(String serviceURL, RegistrationListener listener) throws CollaborationException {

	_xmppProvider.register(serviceURL, listener);
    }

    public void setApplicationInfo(ApplicationInfo appinfo) throws CollaborationException {

	_xmppProvider.setApplicationInfo(appinfo); 
    }

    public ApplicationInfo getApplicationInfo() throws CollaborationException {

	return _xmppProvider.getApplicationInfo(); 
    }
}
