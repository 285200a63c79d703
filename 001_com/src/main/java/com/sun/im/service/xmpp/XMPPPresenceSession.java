/*
 * Joins the presence service and the session in one object. XMPPPresenceService supplies the
 * presence calls, and every session call is passed unchanged to the XMPPSession both were built
 * from. setSessionListener routes a listener into presence events only when it also implements
 * PresenceServiceListener, while adding or removing session listeners always throws. Service
 * getters return the session's own services, not this adapter.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionListener;
import com.sun.im.service.ConferenceService;
import com.sun.im.service.NewsService;
import com.sun.im.service.NotificationService;
import com.sun.im.service.PersonalStoreService;
import com.sun.im.service.PresenceService;
import com.sun.im.service.PresenceServiceListener;
import com.sun.im.service.PresenceSession;
import com.sun.im.service.PrivacyList;
import com.sun.im.service.RegistrationListener;
import com.sun.im.service.StreamingService;

import java.util.List;

import org.netbeans.lib.collab.MediaService;

/**
 * Presence service that also acts as the session: session calls are forwarded unchanged to the
 * XMPPSession it was built from. A session listener that is also a PresenceServiceListener hears
 * the presence events.
 */
public class XMPPPresenceSession extends XMPPPresenceService implements PresenceSession {

    /**
     * The session given to the constructor; forwarded calls use it, and nothing replaces it.
     */
    private XMPPSession __session;

    public XMPPPresenceSession(XMPPSession session) {
        // Unlike the news session, this constructor declares no CollaborationException, so the
        // superclass constructor taking the session cannot throw a checked one.
        super(session);
        __session = session;
    }

    /**
     * A listener that is no PresenceServiceListener, or null, is ignored.
     */
    public void setSessionListener(CollaborationSessionListener listener) {
        // instanceof is false for null, so null is ignored with no NullPointerException.
        if (listener instanceof PresenceServiceListener) {
            // Each call adds the listener through addPresenceServiceListener. Nothing here removes
            // a listener set earlier, so calling again adds another rather than replacing it.
            addPresenceServiceListener((PresenceServiceListener) listener);
        }
    }

    public CollaborationSession accessService(String name) throws CollaborationException {
        // Passes the name to the wrapped session unchanged; its exceptions pass through too.
        return __session.accessService(name);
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
        // Logs out the shared session, the same one this presence service was built from.
        __session.logout();
    }

    public void changePassword(String password, RegistrationListener listener) throws CollaborationException {
        __session.changePassword(password, listener);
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

    public NewsService getNewsService() throws CollaborationException {
        return __session.getNewsService();
    }

    public PersonalStoreService getPersonalStoreService() throws CollaborationException {
        return __session.getPersonalStoreService();
    }

    public PresenceService getPresenceService() throws CollaborationException {
        // Returns the session's presence service, not this object.
        return __session.getPresenceService();
    }

    public StreamingService getStreamingService() throws CollaborationException {
        return __session.getStreamingService();
    }

    public void setDefaultPrivacyListName(String name) throws CollaborationException {
        // Privacy list calls from here on are forwarded unchanged, arguments and exceptions alike.
        __session.setDefaultPrivacyListName(name);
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
     * Only the session's own listener is supported, so adding or removing listeners throws.
     */
    public void addSessionListener(CollaborationSessionListener listener) {
        // Throws UnsupportedOperationException on every call, an unchecked exception, so callers
        // get no compile-time warning.
        throw new UnsupportedOperationException();
    }

    public void removeSessionListener(CollaborationSessionListener listener) {
        // Always throws as well, so a listener added through setSessionListener can't be removed
        // here.
        throw new UnsupportedOperationException();
    }

    public MediaService getMediaService() throws CollaborationException {
        // MediaService is the library's own interface and comes back from the session unwrapped.
        return __session.getMediaService();
    }
}
