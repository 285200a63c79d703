/*
 * Adapts an org.netbeans.lib.collab XMPP session to the com.sun.im.service session API by
 * forwarding calls to the wrapped session and converting values between the two APIs. Listeners
 * passed in are wrapped before being handed down, and exceptions from the wrapped session are
 * rethrown as com.sun.im.service exceptions obtained through ReflectUtil.getDelegatorObject. Five
 * service fields are shared by two paths: accessService builds and caches session-style
 * implementations, while the getXxxService methods overwrite the same fields with objects
 * converted from the wrapped session's own services. Because both paths write one field, calling a
 * getter before accessService for the same service can make accessService throw.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.ConferenceService;
import com.sun.im.service.Delegation;
import com.sun.im.service.NewsService;
import com.sun.im.service.NotificationService;
import com.sun.im.service.PersonalStoreService;
import com.sun.im.service.PersonalStoreServiceListener;
import com.sun.im.service.PresenceService;
import com.sun.im.service.PrivacyList;
import com.sun.im.service.RegistrationListener;
import com.sun.im.service.StreamingService;
import com.sun.im.service.util.ReflectUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.netbeans.lib.collab.CollaborationSessionListener;
import org.netbeans.lib.collab.MediaService;

/**
 * A session is a connection to the server. This class wraps the
 * org.netbeans.lib.collab XMPP session and exposes it through the
 * com.sun.im.service API.
 */
public class XMPPSession implements CollaborationSession, Delegation {

    /**
     * The wrapped session; most methods forward to it, and getDelegatedObject returns it.
     */
    private org.netbeans.lib.collab.xmpp.XMPPSession _session;
    /**
     * Service caches shared by accessService and the matching getXxxService method; each starts
     * null, is filled by whichever path runs first, and is overwritten by any later getter call.
     */
    private XMPPPersonalStoreService _personalStoreService;
    private XMPPPresenceService _presenceService;
    private XMPPNewsService _newsService;
    private XMPPConferenceService _conferenceService;
    private XMPPNotificationService _notificationService;

    /**
     * Maps each com.sun.im.service listener to the wrapper registered on the wrapped session, so
     * removeSessionListener can hand that same wrapper back down.
     */
    private Hashtable _sessionListeners = new Hashtable();

    public XMPPSession( org.netbeans.lib.collab.xmpp.XMPPSession session ) {
        _session = session;

        org.netbeans.lib.collab.CollaborationSessionListener l =
          _session.getSessionListener();

        // Seeds the table with any listener already on the wrapped session, keyed by the object it
        // delegates to; the cast requires that listener to implement Delegation, or a
        // ClassCastException is thrown.
        if ( l != null )
            _sessionListeners.put( ((Delegation)l).getDelegatedObject(), l );
    }

    /**
     * @param name the name of the service
     * @return the CollaborationSession for the service specified
     * ----------------------------------------------------------------
     * Returned results of calling this method for services:
     * "conference": the conference service
     * "news": the news service
     * "presence": the presence service
     * "pstore": the personal store service
     * "notification": the notification service
     * any other name: this session
     */
    public CollaborationSession accessService( String name )
    throws com.sun.im.service.CollaborationException {

        // Stays null when the wrapped session reports no listener, in which case the services
        // built below get no listener.
        com.sun.im.service.CollaborationSessionListener listener = null;

        org.netbeans.lib.collab.CollaborationSessionListener l =
          _session.getSessionListener();
        // Unwraps the listener reported by the wrapped session back to its com.sun.im.service form
        // so it can be handed to newly built service sessions.
        if ( l != null ) {
            listener =
              (com.sun.im.service.CollaborationSessionListener)
              ((Delegation)l).getDelegatedObject();
        }

        // Names are matched exactly with equals, so matching is case-sensitive; a null name throws
        // NullPointerException here, and an unrecognized name falls through to return this
        // session.
        if ( name.equals("pstore") ) {
            if (_personalStoreService == null) {
                // Built once per session and initialized with the current session listener when it
                // is a personal store listener. Later calls return the cached instance.
                _personalStoreService = new XMPPPersonalStoreSession(this);
                _personalStoreService.initialize(listener instanceof PersonalStoreServiceListener
                        ? (PersonalStoreServiceListener) listener : null);
            }
            // Fails when getPersonalStoreService ran first and left an object that is not an
            // XMPPPersonalStoreSession in the shared field.
            if ( !(_personalStoreService instanceof XMPPPersonalStoreSession) )
                throw new com.sun.im.service.CollaborationException(
                "Either accessService(CollaborationSessionFactory.PERSONALSTORE) or" +
                " getPersonalStoreService() should be used." +
                " Both cannot be used interchangeably" );
            return (XMPPPersonalStoreSession) _personalStoreService;
        }
        else if ( name.equals("presence") ) {
            // Unlike the personal store branch, the presence session gets the listener through
            // setSessionListener and only when one exists; news, conference and notification
            // repeat this pattern.
            if (_presenceService == null) {
                XMPPPresenceSession presenceSession =
                  new XMPPPresenceSession(this);

                if ( listener != null )
                    presenceSession.setSessionListener( listener );

                _presenceService = presenceSession;
            }

            // Fails when getPresenceService stored an object in the shared field that is not an
            // XMPPPresenceSession.
            if ( !(_presenceService instanceof XMPPPresenceSession) )
                throw new com.sun.im.service.CollaborationException(
                  "Either accessService(CollaborationSessionFactory.PRESENCE)" +
                  " or getPresenceService() should be used." +
                  " Both cannot be used interchangeably" );
            return (XMPPPresenceSession)_presenceService;
        }
        else if ( name.equals("news") ) {
            if ( _newsService==null ) {
                XMPPNewsSession newsSession = new XMPPNewsSession(this);

                if ( listener != null )
                    newsSession.setSessionListener( listener );

                _newsService = newsSession;
            }

            // Same caching rule as presence: built once, reused afterwards, and rejected if
            // getNewsService has replaced it with another type.
            if ( !(_newsService instanceof XMPPNewsSession) )
                throw new com.sun.im.service.CollaborationException(
                  "Either accessService(CollaborationSessionFactory.NEWS)" +
                  " or getNewsService() should be used." +
                  " Both cannot be used interchangeably" );
            return (XMPPNewsSession)_newsService;
        }
        else if ( name.equals("conference") ) {

            if ( _conferenceService==null ) {
                XMPPConferenceSession conferenceSession =
                  new XMPPConferenceSession(this);

                if ( listener != null )
                    conferenceSession.setSessionListener( listener );

                _conferenceService = conferenceSession;
            }

            // Rejected when getConferenceService has replaced the cached conference session with
            // an object of another type.
            if ( !(_conferenceService instanceof XMPPConferenceSession) )
                throw new com.sun.im.service.CollaborationException(
                  "Either accessService(CollaborationSessionFactory.CONFERENCE)" +
                  " or getConferenceService() should be used." +
                  " Both cannot be used interchangeably"  );
            return (XMPPConferenceSession)_conferenceService;
        }
        else if ( name.equals("notification") ) {

            if ( _notificationService==null ) {
                XMPPNotificationSession notificationSession =
                  new XMPPNotificationSession(this);

                if ( listener != null )
                    notificationSession.setSessionListener( listener );

                _notificationService = notificationSession;
            }

            // Rejected when getNotificationService has replaced the cached notification session
            // with an object of another type.
            if ( !(_notificationService instanceof XMPPNotificationSession) )
                throw new com.sun.im.service.CollaborationException(
                  "Either accessService(CollaborationSessionFactory.NOTIFICATION)" +
                  " or getNotificationService() should be used." +
                  " Both cannot be used interchangeably"  );
            return (XMPPNotificationSession)_notificationService;
        }
        else
            return this;
    }

    /**
     * @param uid the user id of the principal
     * @return An instance of CollaborationPrincipal for the given uid
     */
    public CollaborationPrincipal createPrincipal( String uid )
    throws com.sun.im.service.CollaborationException {
        try {
            // The converted result is cast to the com.sun.im.service principal type, so the
            // conversion must yield that type or a ClassCastException follows; library exceptions
            // are converted the same way in the forwarding methods below.
            return (CollaborationPrincipal)ReflectUtil.getDelegatorObject(
              _session.createPrincipal( uid) );
        } catch( org.netbeans.lib.collab.CollaborationException e ) {
            throw (com.sun.im.service.CollaborationException)
              ReflectUtil.getDelegatorObject( e );
        }
    }

    /**
     * @param uid the user id of the principal
     * @param displayName human-readable name
     * @return An instance of CollaborationPrincipal for the given uid
     */
    public CollaborationPrincipal createPrincipal( String uid,
      String displayName )
    throws com.sun.im.service.CollaborationException {
        try {
            // Same conversion as the single-argument form, with the display name passed through
            // unchanged.
            return (CollaborationPrincipal)ReflectUtil.getDelegatorObject(
              _session.createPrincipal( uid, displayName ) );
        } catch( org.netbeans.lib.collab.CollaborationException e ) {
            throw (com.sun.im.service.CollaborationException)
              ReflectUtil.getDelegatorObject( e );
        }
    }

    /**
     * @return an instance of CollaborationPrincipal which is the login one
     * @throws com.sun.im.service.CollaborationException
     */
    public CollaborationPrincipal getPrincipal()
    throws com.sun.im.service.CollaborationException {
        try {
            // Returns the principal the wrapped session is logged in as, converted to the
            // com.sun.im.service type.
            return (CollaborationPrincipal)ReflectUtil.getDelegatorObject(
              _session.getPrincipal() );
        } catch( org.netbeans.lib.collab.CollaborationException e ) {
            throw (com.sun.im.service.CollaborationException)
              ReflectUtil.getDelegatorObject( e );
        }
    }

    /**
     * Tells the server that the client wants to logout.
     */
    public void logout() {
        // No exception conversion is needed because the wrapped logout declares no checked
        // exception.
        _session.logout();
    }

    /**
     * @param listener A listener which notifies of events from the session
     */
    public void setSessionListener(
      com.sun.im.service.CollaborationSessionListener listener ) {
        CollaborationSessionListener l = null;
        // A null listener clears the wrapped session's listener; otherwise a fresh wrapper
        // replaces it. The listener table is not updated, so removeSessionListener will not find
        // this listener unless the constructor stored it.
        if ( listener != null )
            l = new WrapperCollaborationSessionListener( listener );
        _session.setSessionListener( l );
    }

    /**
     * Allows user to change his password
     * @param password a new password to be set in the server
     * @param listener a RegistrationListener to provide update information
     * @throws com.sun.im.service.CollaborationException
     */
    public void changePassword( String password, RegistrationListener listener )
    throws com.sun.im.service.CollaborationException {
        try {
            // A null RegistrationListener is passed down as null, so no callbacks are wrapped.
            org.netbeans.lib.collab.RegistrationListener l = null;
            if ( listener != null )
                l = new WrapperRegistrationListener( listener );
            _session.changePassword( password, l );
        } catch ( org.netbeans.lib.collab.CollaborationException e ) {
            throw (com.sun.im.service.CollaborationException)
              ReflectUtil.getDelegatorObject( e );
        }
    }

    /**
     * Allows user to unregister from the system
     * @param listener a RegistrationListener to provide update information
     */
    public void unregister( RegistrationListener listener )
    throws com.sun.im.service.CollaborationException {
        try {
            org.netbeans.lib.collab.RegistrationListener l = null;
            // Same null handling as changePassword: a null listener is forwarded as null.
            if ( listener != null )
                l = new WrapperRegistrationListener( listener );
            _session.unregister( l );
        } catch ( org.netbeans.lib.collab.CollaborationException e ) {
            throw (com.sun.im.service.CollaborationException)
              ReflectUtil.getDelegatorObject( e );
        }
    }

    public PrivacyList getPrivacyList( String name )
    throws com.sun.im.service.CollaborationException {
        try {
            // The looked-up list is converted to the com.sun.im.service PrivacyList type before it
            // is returned.
            return (PrivacyList)ReflectUtil.getDelegatorObject(
              _session.getPrivacyList( name ) );
        } catch( org.netbeans.lib.collab.CollaborationException e ) {
            throw (com.sun.im.service.CollaborationException)
              ReflectUtil.getDelegatorObject( e );
        }
    }

    /**
     * Add a privacy list to the server
     * @param lst the PrivacyList to add
     */
    public void addPrivacyList( PrivacyList lst )
    throws com.sun.im.service.CollaborationException {
        try {
            // The argument must implement Delegation and wrap an org.netbeans.lib.collab
            // PrivacyList; a null list throws NullPointerException and any other implementation
            // throws ClassCastException before anything is sent.
            _session.addPrivacyList(
              (org.netbeans.lib.collab.PrivacyList)
              ((Delegation)lst).getDelegatedObject() );
        } catch( org.netbeans.lib.collab.CollaborationException e ) {
            throw (com.sun.im.service.CollaborationException)
              ReflectUtil.getDelegatorObject( e );
        }
    }

    /**
     * @return list of the PrivacyList
     */
    public List listPrivacyLists()
    throws com.sun.im.service.CollaborationException {
        try {
            List l = _session.listPrivacyLists();

            // A null result from the wrapped session is passed on as null rather than as an empty
            // list.
            if ( l == null )
                return null;

            // Builds a new list with each element converted in iteration order; an empty source
            // gives an empty ArrayList, and the wrapped session's list is not modified.
            List newList = new ArrayList();
            Iterator itr = l.iterator();
            while ( itr.hasNext() )
                newList.add( ReflectUtil.getDelegatorObject( itr.next() ) );
            return newList;

        } catch( org.netbeans.lib.collab.CollaborationException e ) {
            throw (com.sun.im.service.CollaborationException)
              ReflectUtil.getDelegatorObject( e );
        }
    }

    /**
     * Remove the PrivacyList from the server
     * @param name the name of the list
     */
    public void removePrivacyList( String name )
    throws com.sun.im.service.CollaborationException {
        try {
            _session.removePrivacyList( name );
        } catch( org.netbeans.lib.collab.CollaborationException e ) {
            throw (com.sun.im.service.CollaborationException)
              ReflectUtil.getDelegatorObject( e );
        }
    }

    /**
     * create a new Privacy List
     * @param name the name of the list
     */
    public PrivacyList createPrivacyList( String name )
    throws com.sun.im.service.CollaborationException {
        try {
            return (PrivacyList)ReflectUtil.getDelegatorObject(
              _session.createPrivacyList( name ) );
        } catch( org.netbeans.lib.collab.CollaborationException e ) {
            throw (com.sun.im.service.CollaborationException)
              ReflectUtil.getDelegatorObject( e );
        }
    }
    /**
     * Privacy list names are plain strings, so this accessor and the default and active name
     * accessors below forward them without conversion and only translate exceptions.
     */
    public String getDefaultPrivacyListName()
    throws com.sun.im.service.CollaborationException {
        try {
            return _session.getDefaultPrivacyListName();
        } catch( org.netbeans.lib.collab.CollaborationException e ) {
            throw (com.sun.im.service.CollaborationException)
              ReflectUtil.getDelegatorObject( e );
        }
    }
    public void setDefaultPrivacyListName( String name )
    throws com.sun.im.service.CollaborationException {
        try {
            _session.setDefaultPrivacyListName( name );
        } catch( org.netbeans.lib.collab.CollaborationException e ) {
            throw (com.sun.im.service.CollaborationException)
              ReflectUtil.getDelegatorObject( e );
        }
    }

    public String getActivePrivacyListName()
    throws com.sun.im.service.CollaborationException {
        try {
            return _session.getActivePrivacyListName();
        } catch( org.netbeans.lib.collab.CollaborationException e ) {
            throw (com.sun.im.service.CollaborationException)
              ReflectUtil.getDelegatorObject( e );
        }
    }
    public void setActivePrivacyListName( String name )
    throws com.sun.im.service.CollaborationException {
        try {
            _session.setActivePrivacyListName( name );
        } catch( org.netbeans.lib.collab.CollaborationException e ) {
            throw (com.sun.im.service.CollaborationException)
              ReflectUtil.getDelegatorObject( e );
        }
    }

    /**
     * @return An instance of NotificationService
     */
    public NotificationService getNotificationService()
    throws com.sun.im.service.CollaborationException {
        try {
            // Each call fetches the service again and overwrites the cache, replacing any
            // XMPPNotificationSession built by accessService; a later
            // accessService("notification") then throws unless the stored object is an
            // XMPPNotificationSession.
            _notificationService =
              (XMPPNotificationService)ReflectUtil.getDelegatorObject(
              _session.getNotificationService() );
            return _notificationService;
        } catch( org.netbeans.lib.collab.CollaborationException e ) {
            throw (com.sun.im.service.CollaborationException)
              ReflectUtil.getDelegatorObject( e );
        }
    }

    /**
     * @return An instance of ConferenceService
     */
    public ConferenceService getConferenceService()
    throws com.sun.im.service.CollaborationException {
        try {
            // Overwrites the conference cache on every call, with the same effect on
            // accessService("conference") as the notification getter has on its service.
            _conferenceService =
              (XMPPConferenceService) ReflectUtil.getDelegatorObject(
              _session.getConferenceService() );
            return _conferenceService;
        } catch( org.netbeans.lib.collab.CollaborationException e ) {
            throw (com.sun.im.service.CollaborationException)
              ReflectUtil.getDelegatorObject( e );
        }
    }

    /**
     *@return An instance of NewsService
     */
    public NewsService getNewsService()
    throws com.sun.im.service.CollaborationException {
        try {
            // Overwrites the news cache on every call, so accessService("news") afterwards depends
            // on the type stored here.
            _newsService =
              (XMPPNewsService)ReflectUtil.getDelegatorObject(
              _session.getNewsService() );
            return _newsService;
        } catch( org.netbeans.lib.collab.CollaborationException e ) {
            throw (com.sun.im.service.CollaborationException)
              ReflectUtil.getDelegatorObject( e );
        }
    }

    /**
     *@return An instance of PersonalStoreService
     */
    public PersonalStoreService getPersonalStoreService()
    throws com.sun.im.service.CollaborationException {
        try {
            // Overwrites the personal store cache on every call; accessService("pstore")
            // afterwards throws unless this object is an XMPPPersonalStoreSession.
            _personalStoreService =
              (XMPPPersonalStoreService)ReflectUtil.getDelegatorObject(
              _session.getPersonalStoreService() );
            return _personalStoreService;
        } catch( org.netbeans.lib.collab.CollaborationException e ) {
            throw (com.sun.im.service.CollaborationException)
              ReflectUtil.getDelegatorObject( e );
        }
    }

    /**
     *@return An instance of PresenceService
     */
    public PresenceService getPresenceService()
    throws com.sun.im.service.CollaborationException {
        try {
            _presenceService =
              (XMPPPresenceService)ReflectUtil.getDelegatorObject(
              _session.getPresenceService() );
            // Links the converted presence service back to this wrapper; none of the other getters
            // does this.
            _presenceService.setXMPPSession( this );
            return _presenceService;
        } catch( org.netbeans.lib.collab.CollaborationException e ) {
            throw (com.sun.im.service.CollaborationException)
              ReflectUtil.getDelegatorObject( e );
        }
    }

    /**
     *@return An instance of StreamingService
     */
    public StreamingService getStreamingService()
    throws com.sun.im.service.CollaborationException {
        try {
            // Not cached: each call converts a fresh result and no field is changed.
            return (StreamingService)ReflectUtil.getDelegatorObject(
              _session.getStreamingService() );
        } catch( org.netbeans.lib.collab.CollaborationException e ) {
            throw (com.sun.im.service.CollaborationException)
              ReflectUtil.getDelegatorObject( e );
        }
    }

    /**
     * Register a CollaborationSessionListener.
     * @param listener A CollaborationSessionListener interface to be notified
     * of events on the session
     */
    public void addSessionListener(
      com.sun.im.service.CollaborationSessionListener listener ) {
        // Hashtable rejects null keys, so a null listener throws NullPointerException here; a
        // listener already present is ignored, which keeps one wrapper per listener.
        if ( !_sessionListeners.containsKey( listener ) ) {
            CollaborationSessionListener l =
              new WrapperCollaborationSessionListener( listener );
            // The wrapper is registered before it is stored in the table, so if registration
            // throws, the table stays unchanged.
            _session.addSessionListener( l );
            _sessionListeners.put( listener, l );
        }
    }

    /**
     * Deregister a previously registered CollaborationSessionListener.
     * @param listener A CollaborationSessionListener interface to be
     * unregistered
     */
    public void removeSessionListener(
      com.sun.im.service.CollaborationSessionListener listener ) {
        // An unregistered listener yields null, which is still passed to the wrapped session; a
        // null argument throws NullPointerException from Hashtable.remove.
        CollaborationSessionListener l = (CollaborationSessionListener)
          _sessionListeners.remove( listener );
        _session.removeSessionListener( l );
    }

    /**
     * Get the original object which this one wraps
     */
    public Object getDelegatedObject() {
        // Returns the wrapped session itself, which lets other code unwrap this object through the
        // Delegation interface.
        return _session;
    }

    public MediaService getMediaService() throws
            CollaborationException {
        try {
            // The media service is returned as the org.netbeans.lib.collab type without
            // conversion, and a failure is wrapped in a new CollaborationException instead of
            // being converted through ReflectUtil.
            return _session.getMediaService();
        } catch (org.netbeans.lib.collab.CollaborationException ex) {
            throw new CollaborationException(ex);
        }
    }

}
