/*
 * Combines a conference service with a full collaboration session. It is built on the conference
 * service of a session adapter and forwards every other session operation to that same adapter.
 * During construction it registers itself as the conference service listener, so invitations
 * reported by the library arrive at onInvite. onInvite passes them on to the
 * ConferenceSessionListener set through setSessionListener. listPublicConferences finds
 * conferences through a personal store search and resolves each hit to a Conference.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionListener;
import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceService;
import com.sun.im.service.ConferenceServiceListener;
import com.sun.im.service.ConferenceSession;
import com.sun.im.service.ConferenceSessionListener;
import com.sun.im.service.InviteMessage;
import com.sun.im.service.NewsService;
import com.sun.im.service.NotificationService;
import com.sun.im.service.PersonalConference;
import com.sun.im.service.PersonalStoreEntry;
import com.sun.im.service.PersonalStoreService;
import com.sun.im.service.PresenceService;
import com.sun.im.service.PrivacyList;
import com.sun.im.service.RegistrationListener;
import com.sun.im.service.StreamingService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.netbeans.lib.collab.MediaService;

public class XMPPConferenceSession
    extends XMPPConferenceService
    implements ConferenceSession, ConferenceServiceListener {

    /**
     * Receives forwarded invitations. It stays null until setSessionListener is given a
     * ConferenceSessionListener.
     */
    private ConferenceSessionListener _sessionListener;
    private XMPPSession __session;

    /**
     * super(session) must run first, so the conference service is resolved before initialize(this)
     * registers this object as its listener. That call also records this object in the inherited
     * listener table.
     */
    public XMPPConferenceSession(XMPPSession session) 
	throws CollaborationException {
        super(session);
		__session = session;
        initialize(this);
    }

    public Collection listPublicConferences(String node)
        throws CollaborationException {

        // A store adapter of its own, so the session's service fields stay as they are.
        XMPPPersonalStoreService pss = new XMPPPersonalStoreService(__session);

        // Each search hit is a PersonalConference.
        PersonalStoreEntry[] pc = 
                pss.search(0, "*", "conference");

        // The result holds one Conference per search hit, in search order. If a hit is not a
        // PersonalConference, the cast throws ClassCastException and no collection is returned.
        Collection conferences = new ArrayList();
        for (int i = 0; i < pc.length; i++) {
            // Each address is resolved with the inherited getPublicConference, so a library
            // failure for any single hit aborts the whole listing with a CollaborationException.
            conferences.add(getPublicConference(((PersonalConference) pc[i]).getAddress()));
        }

        return conferences;
    }

    public CollaborationSession accessService(String type)
        throws CollaborationException {
		return __session.accessService(type);
    }

    public CollaborationPrincipal createPrincipal(String uid)
        throws CollaborationException {
		return __session.createPrincipal(uid);
    }
    
    public CollaborationPrincipal createPrincipal(String uid, String name)
        throws CollaborationException {
		return __session.createPrincipal(uid, name);
    }
    
    public CollaborationPrincipal getPrincipal() throws CollaborationException {
        return __session.getPrincipal();
    }

    public void logout() {
		__session.logout();
    }

    public void changePassword(String newPassword, RegistrationListener listener)
        throws CollaborationException {
		__session.changePassword(newPassword, listener);
    }

    /**
     * Listeners of any other type, and null, are ignored because instanceof is false for them, and
     * the previous listener stays in place.
     */
    public void setSessionListener(CollaborationSessionListener sessionListener) {
        if (!(sessionListener instanceof ConferenceSessionListener))
            return;

        XMPPSessionProvider.debug("Setting conference listener");
        _sessionListener = (ConferenceSessionListener)sessionListener;
    }

    public void unregister(RegistrationListener listener)
        throws CollaborationException {
		__session.unregister(listener);
    }

    public NotificationService getNotificationService() throws CollaborationException {
		return __session.getNotificationService();
    }
    
    /**
     * Delegates to the wrapped session instead of returning this object, so callers get whatever
     * conference service that session hands out.
     */
    public ConferenceService getConferenceService() throws CollaborationException {
		return __session.getConferenceService();
    }	
    
    public NewsService getNewsService() throws CollaborationException {
		return __session.getNewsService();
    }

    public StreamingService getStreamingService() throws CollaborationException {
		return __session.getStreamingService();
    }
    
    public PersonalStoreService getPersonalStoreService() throws CollaborationException {
		return __session.getPersonalStoreService();
    }

    public PresenceService getPresenceService() throws CollaborationException {
		return __session.getPresenceService();
    }

	// notifies the session listener
    public void onInvite(Conference conference, InviteMessage invite) {
        // Invitations are dropped whenever no session listener is set, including any that arrive
        // before setSessionListener is called.
        if (_sessionListener != null) {
			_sessionListener.onInvite(conference, invite);
		}
    }

    public void setDefaultPrivacyListName(String name)
        throws CollaborationException {
		__session.setDefaultPrivacyListName(name);
    }

    public void setActivePrivacyListName(String name)
        throws CollaborationException {
		__session.setActivePrivacyListName(name);
    }

    public void removePrivacyList(String name)
        throws CollaborationException {
		__session.removePrivacyList(name);
    }

    public List listPrivacyLists()
        throws CollaborationException {
		return __session.listPrivacyLists();
    }

    public PrivacyList getPrivacyList(String name)
        throws CollaborationException {
		return __session.getPrivacyList(name);
    }

    public String getDefaultPrivacyListName()
        throws CollaborationException {
		return __session.getDefaultPrivacyListName();
    }

    public String getActivePrivacyListName()
        throws CollaborationException {
		return __session.getActivePrivacyListName();
    }

    public PrivacyList createPrivacyList(String name)
        throws CollaborationException {
		return __session.createPrivacyList(name);
    }

    public void addPrivacyList(PrivacyList list)
        throws CollaborationException {
		__session.addPrivacyList(list);
    }

    /**
     * Adding or removing extra session listeners is not supported, since both methods throw
     * UnsupportedOperationException. setSessionListener is therefore the only way to receive
     * invitations.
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
