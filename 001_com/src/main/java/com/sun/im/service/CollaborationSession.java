/*
 * Declares what a logged-in session offers: creating principals, managing session listeners,
 * changing the password or unregistering, keeping named privacy lists with default and active
 * selections, and getters for the notification, conference, news, personal store, presence,
 * streaming and media services.
 */
package com.sun.im.service;

import java.util.List;

/**
 * A logged-in session with a server, and the entry to its services.
 */
public interface CollaborationSession {

    /**
     * Returns the session of the named service ("presence", "conference", "news", "notification",
     * "pstore"), or this session for any other name.
     */
    CollaborationSession accessService(String name) throws CollaborationException;

    CollaborationPrincipal createPrincipal(String uid) throws CollaborationException;

    CollaborationPrincipal createPrincipal(String uid, String displayName) throws CollaborationException;

    /**
     * Returns the logged-in user.
     */
    CollaborationPrincipal getPrincipal() throws CollaborationException;

    void logout();

    void setSessionListener(CollaborationSessionListener listener);

    void addSessionListener(CollaborationSessionListener listener);

    void removeSessionListener(CollaborationSessionListener listener);

    /**
     * Password change and unregistration report their outcome through a RegistrationListener, not
     * a return value.
     */
    void changePassword(String password, RegistrationListener listener) throws CollaborationException;

    void unregister(RegistrationListener listener) throws CollaborationException;

    /**
     * Privacy lists are identified by name; createPrivacyList builds one, addPrivacyList stores
     * it, and the default and active names choose among lists by that name.
     */
    PrivacyList getPrivacyList(String name) throws CollaborationException;

    void addPrivacyList(PrivacyList list) throws CollaborationException;

    List listPrivacyLists() throws CollaborationException;

    void removePrivacyList(String name) throws CollaborationException;

    PrivacyList createPrivacyList(String name) throws CollaborationException;

    String getDefaultPrivacyListName() throws CollaborationException;

    void setDefaultPrivacyListName(String name) throws CollaborationException;

    String getActivePrivacyListName() throws CollaborationException;

    void setActivePrivacyListName(String name) throws CollaborationException;

    NotificationService getNotificationService() throws CollaborationException;

    ConferenceService getConferenceService() throws CollaborationException;

    NewsService getNewsService() throws CollaborationException;

    PersonalStoreService getPersonalStoreService() throws CollaborationException;

    PresenceService getPresenceService() throws CollaborationException;

    StreamingService getStreamingService() throws CollaborationException;

    /**
     * The media service is typed with the library's interface directly, not with a type from this
     * package.
     */
    org.netbeans.lib.collab.MediaService getMediaService() throws CollaborationException;
}
