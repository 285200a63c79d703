/*
 * Combines the personal store adapter it extends with the session operations, forwarding every
 * session call unchanged to the XMPPSession given at construction. The store part is inherited:
 * the superclass constructor takes its store service from that same session. Initialization first
 * asks the session for the presence service and only then initializes the store. Adding or
 * removing session listeners is not supported and always throws UnsupportedOperationException.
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
import com.sun.im.service.PersonalStoreServiceListener;
import com.sun.im.service.PersonalStoreSession;
import com.sun.im.service.PresenceService;
import com.sun.im.service.PrivacyList;
import com.sun.im.service.RegistrationListener;
import com.sun.im.service.StreamingService;

import org.netbeans.lib.collab.MediaService;

public class XMPPPersonalStoreSession
extends XMPPPersonalStoreService
implements PersonalStoreSession {
  
  /**
   * The session that every non-store method forwards to; it is the same object the superclass used
   * to find its store service.
   */
  private XMPPSession __session;
  
  public XMPPPersonalStoreSession(XMPPSession session) {
    // Java requires the superclass constructor to run first, and it reads only
    // session.getDelegatedObject(), so it needs no field of this class.
    super(session);
    __session = session;
  }

  public CollaborationSession accessService(java.lang.String param) throws CollaborationException {
    // Returns the session's result and lets its exceptions pass unchanged; no conversion happens
    // at this level.
    return __session.accessService(param);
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
  
  public void setSessionListener(CollaborationSessionListener param) {
    __session.setSessionListener(param);
  }

  public void unregister(RegistrationListener param) throws CollaborationException {
    __session.unregister(param);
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
    // Asks the session instead of returning this object, so the store service returned may be a
    // different instance.
    return __session.getPersonalStoreService();
  }

  public PresenceService getPresenceService() throws CollaborationException {
    return __session.getPresenceService();
  }
  
  public StreamingService getStreamingService() throws CollaborationException {
    return __session.getStreamingService();
  }

  public void setDefaultPrivacyListName(java.lang.String param) throws CollaborationException {
    // The privacy list methods all go straight to the session, which is also where the presence
    // adapter's getAccessRules reads its list.
    __session.setDefaultPrivacyListName(param);
  }

  public void setActivePrivacyListName(java.lang.String param) throws CollaborationException {
    __session.setActivePrivacyListName(param);
  }

  public void removePrivacyList(java.lang.String param) throws CollaborationException {
    __session.removePrivacyList(param);
  }

  public java.util.List listPrivacyLists() throws CollaborationException {
    return __session.listPrivacyLists();
  }

  public PrivacyList getPrivacyList(java.lang.String listName) throws CollaborationException {
    return __session.getPrivacyList(listName);
  }

  public java.lang.String getDefaultPrivacyListName() throws CollaborationException {
    return __session.getDefaultPrivacyListName();
  }

  public java.lang.String getActivePrivacyListName() throws CollaborationException {
    return __session.getActivePrivacyListName();
  }

  public PrivacyList createPrivacyList(java.lang.String name) throws CollaborationException {
    return __session.createPrivacyList(name);
  }

  public void addPrivacyList(PrivacyList param) throws CollaborationException {
    __session.addPrivacyList(param);
  }
  
  public void initialize(PersonalStoreServiceListener listener) throws CollaborationException {
    // load the presence service before initializing the store
    __session.accessService("presence");
    // Runs only if accessService returned without throwing; an exception there skips store
    // initialization, and no listener is recorded.
    super.initialize(listener);
  }

  public void addSessionListener(CollaborationSessionListener listener) {
    // Only setSessionListener is forwarded; adding and removing session listeners here always
    // throw.
    throw new UnsupportedOperationException();
  }

  public void removeSessionListener(CollaborationSessionListener listener) {
    throw new UnsupportedOperationException();
  }

  public MediaService getMediaService() throws CollaborationException {
    // Returns the library MediaService type as is, unlike the other service getters, which return
    // this package's types.
    return __session.getMediaService();
  }
  
}
