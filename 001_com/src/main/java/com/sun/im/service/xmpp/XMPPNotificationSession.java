/*
 * Exposes an XMPP session as a notification session that hears notification messages. It inherits
 * the notification service built on the wrapped session and passes itself to initialize as the
 * listener. Incoming messages then reach onMessage, which forwards them to at most one
 * NotificationSessionListener. The constructor copies any listener already set on the library
 * session so that listener is in place before initialize runs. Almost every other session call,
 * from services and principals to privacy lists, logout and password changes, is forwarded
 * unchanged to the wrapped XMPPSession. Adding or removing extra session listeners is not
 * supported.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionListener;
import com.sun.im.service.ConferenceService;
import com.sun.im.service.Message;
import com.sun.im.service.NewsService;
import com.sun.im.service.NotificationService;
import com.sun.im.service.NotificationServiceListener;
import com.sun.im.service.NotificationSession;
import com.sun.im.service.NotificationSessionListener;
import com.sun.im.service.PersonalStoreService;
import com.sun.im.service.PresenceService;
import com.sun.im.service.PrivacyList;
import com.sun.im.service.RegistrationListener;
import com.sun.im.service.StreamingService;

import java.util.List;

import org.netbeans.lib.collab.MediaService;

public class XMPPNotificationSession extends XMPPNotificationService
    implements NotificationSession, NotificationServiceListener {

    /**
     * The single listener that onMessage forwards to. Only setSessionListener assigns it, and only
     * with a NotificationSessionListener.
     */
    private NotificationSessionListener _sessionListener;
    /**
     * The wrapped session that receives every forwarded call. The superclass is also built from
     * it.
     */
    private XMPPSession __session;

    public XMPPNotificationSession(XMPPSession session)
        throws CollaborationException {
        super(session);
        __session = session;
        // The session's listener hears the messages kept for the user too: initialize hands them
        // over before accessService sets it.
        org.netbeans.lib.collab.CollaborationSessionListener l =
            ((org.netbeans.lib.collab.xmpp.XMPPSession)session.getDelegatedObject()).getSessionListener();
        // The library listener is cast to Delegation to reach the service-side listener it wraps,
        // so it must implement Delegation or a ClassCastException ends the constructor. A wrapped
        // listener that is not a NotificationSessionListener is dropped by setSessionListener.
        if (l != null) setSessionListener((CollaborationSessionListener)((com.sun.im.service.Delegation)l).getDelegatedObject());
        // This must come after the listener copy above; otherwise messages handed over during
        // initialize would find no listener and be lost.
        initialize(this);
    }

    /**
     * With no listener set, the message is silently discarded.
     */
    public void onMessage(Message message) {
        if (_sessionListener != null) {
            _sessionListener.onMessage(message);
        }
    }

    public CollaborationSession accessService(String service) throws CollaborationException {
        return __session.accessService(service);
    }
    
    public CollaborationPrincipal createPrincipal(String uid) throws CollaborationException {
        return __session.createPrincipal(uid);
    }
    
    public CollaborationPrincipal createPrincipal(String uid, String displayName) throws CollaborationException {
        return __session.createPrincipal(uid, displayName);
    }
    
    public CollaborationPrincipal getPrincipal() throws CollaborationException {
        return __session.getPrincipal();
    }
    
    public void logout() {
        __session.logout();
    }
    
    public void changePassword(String password, RegistrationListener listener) throws CollaborationException {
        __session.changePassword(password, listener);
    }

    /**
     * A listener of any other type leaves the current one unchanged. Null also fails the
     * instanceof test, so setSessionListener(null) does not clear an existing listener.
     */
    public void setSessionListener(CollaborationSessionListener listener) {
        if (!(listener instanceof NotificationSessionListener)) {
            return;
        }
        _sessionListener = (NotificationSessionListener)listener;
    }
    
    public void unregister(RegistrationListener listener) throws CollaborationException {
        __session.unregister(listener);
    }
    public NotificationService getNotificationService() throws CollaborationException {
        return __session.getNotificationService();
    }
    public ConferenceService getConferenceService() throws CollaborationException {
        return __session.getConferenceService();
    }
    public PersonalStoreService getPersonalStoreService() throws CollaborationException {
        return __session.getPersonalStoreService();
    }
    public NewsService getNewsService() throws CollaborationException {
        return __session.getNewsService();
    }
    public PresenceService getPresenceService() throws CollaborationException {
        return __session.getPresenceService();
    }
    public void setDefaultPrivacyListName(String name) throws CollaborationException {
        __session.setDefaultPrivacyListName(name);
    }
    public StreamingService getStreamingService() throws CollaborationException {
        return __session.getStreamingService();
    }
    public void setActivePrivacyListName(String name) throws CollaborationException {
        __session.setActivePrivacyListName(name);
    }
    public void removePrivacyList(String name) throws CollaborationException {
        __session.removePrivacyList(name);
    }
    public List listPrivacyLists() throws CollaborationException {
        return __session.listPrivacyLists();
    }
    public PrivacyList getPrivacyList(String name) throws CollaborationException {
        return __session.getPrivacyList(name);
    }
    public String getDefaultPrivacyListName() throws CollaborationException {
        return __session.getDefaultPrivacyListName();
    }
    public String getActivePrivacyListName() throws CollaborationException {
        return __session.getActivePrivacyListName();
    }
    public PrivacyList createPrivacyList(String name) throws CollaborationException {
        return __session.createPrivacyList(name);
    }
    public void addPrivacyList(PrivacyList list) throws CollaborationException {
        __session.addPrivacyList(list);
    }
    
    /**
     * Only one listener is kept, through setSessionListener, so the add and remove forms always
     * throw.
     */
    public void addSessionListener(CollaborationSessionListener listener) {
	throw new UnsupportedOperationException();
    }
    
    public void removeSessionListener(CollaborationSessionListener listener) {
	throw new UnsupportedOperationException();
    }

    public MediaService getMediaService() throws CollaborationException {
        return __session.getMediaService();
    }
}
