// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.xmpp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.netbeans.lib.collab.CollaborationException;
import org.netbeans.lib.collab.CollaborationPrincipal;
import org.netbeans.lib.collab.CollaborationSessionListener;
import org.netbeans.lib.collab.MediaService;
import org.netbeans.lib.collab.NotificationService;
import org.netbeans.lib.collab.PrivacyList;
import org.netbeans.lib.collab.RegistrationListener;
import org.netbeans.lib.collab.ServiceUnavailableException;

/**
 * A logged-in XMPP session: its listeners (told of stream failures), principals, account
 * (password change, removal), privacy lists (jabber:iq:privacy) and services. The notification
 * and presence services start with the session so that no message or presence is lost.
 */
public class XMPPSession {

    final AbstractXMPPConnection _conn;
    final String _domain;
    private final List _listeners = new ArrayList();
    private XMPPPresenceService _presence;
    private XMPPNotificationService _notification;
    private XMPPConferenceService _conference;
    private XMPPPersonalStoreService _pstore;
    private XMPPNewsService _news;
    private XMPPStreamingService _streaming;

    XMPPSession(AbstractXMPPConnection conn, CollaborationSessionListener listener) {
        _conn = conn;
        String d = conn.getXMPPServiceDomain().toString();
        // a component's users are those of the server it is a part of
        _domain = (conn instanceof ComponentConnection && d.indexOf('.') > 0) ? d.substring(d.indexOf('.') + 1) : d;
        _listeners.add(listener);
        _notification = new XMPPNotificationService(this);
        if (!(this instanceof XMPPComponentSession)) {
            _presence = new XMPPPresenceService(this);
        }
        conn.addConnectionListener(new ConnectionListener() {
            public void connectionClosedOnError(Exception e) {
                CollaborationException ce = Stanzas.failure(e);
                Object[] l;
                synchronized (_listeners) {
                    l = _listeners.toArray();
                }
                for (int i = 0; i < l.length; i++) {
                    if (l[i] != null) {
                        ((CollaborationSessionListener) l[i]).onError(ce);
                    }
                }
            }
        });
    }

    XMPPConnection connection() {
        return _conn;
    }

    /**
     * Returns the listener given at login or to setSessionListener.
     */
    public CollaborationSessionListener getSessionListener() {
        synchronized (_listeners) {
            return (CollaborationSessionListener) _listeners.get(0);
        }
    }

    public void setSessionListener(CollaborationSessionListener listener) {
        synchronized (_listeners) {
            _listeners.set(0, listener);
        }
    }

    public void addSessionListener(CollaborationSessionListener listener) {
        synchronized (_listeners) {
            _listeners.add(listener);
        }
    }

    public void removeSessionListener(CollaborationSessionListener listener) {
        synchronized (_listeners) {
            _listeners.remove(listener);
        }
    }

    /**
     * Returns the principal of uid, the session's domain appended when uid has none.
     */
    public CollaborationPrincipal createPrincipal(String uid) throws CollaborationException {
        return new XMPPPrincipal(Stanzas.qualify(uid, _domain), null);
    }

    public CollaborationPrincipal createPrincipal(String uid, String displayName) throws CollaborationException {
        return new XMPPPrincipal(Stanzas.qualify(uid, _domain), displayName);
    }

    /**
     * Returns the logged-in user.
     */
    public CollaborationPrincipal getPrincipal() throws CollaborationException {
        return new XMPPPrincipal(_conn.getUser().asBareJid().toString(), null);
    }

    /**
     * Sends unavailable presence and closes the stream.
     */
    public void logout() {
        _conn.disconnect();
    }

    /**
     * Changes the password with jabber:iq:register; the listener hears the outcome.
     */
    public void changePassword(String password, RegistrationListener listener) throws CollaborationException {
        try {
            account().changePassword(password);
            if (listener != null) {
                listener.registrationUpdated(_domain);
            }
        } catch (XMPPException.XMPPErrorException e) {
            if (listener == null) {
                throw Stanzas.failure(e);
            }
            listener.registrationUpdateFailed(e.getStanzaError().getCondition().toString(),
                    e.getStanzaError().getDescriptiveText(), _domain);
        } catch (Exception e) {
            throw Stanzas.failure(e);
        }
    }

    /**
     * Removes the account; the listener hears the outcome.
     */
    public void unregister(RegistrationListener listener) throws CollaborationException {
        try {
            account().deleteAccount();
            if (listener != null) {
                listener.unregistered(_domain);
            }
        } catch (XMPPException.XMPPErrorException e) {
            if (listener == null) {
                throw Stanzas.failure(e);
            }
            listener.unregistrationFailed(e.getStanzaError().getCondition().toString(),
                    e.getStanzaError().getDescriptiveText(), _domain);
        } catch (Exception e) {
            throw Stanzas.failure(e);
        }
    }

    private AccountManager account() {
        AccountManager am = AccountManager.getInstance(_conn);
        am.sensitiveOperationOverInsecureConnection(true);
        return am;
    }

    private PrivacyListManager privacy() {
        return PrivacyListManager.getInstanceFor(_conn);
    }

    /**
     * Reads a privacy list from the server.
     */
    public PrivacyList getPrivacyList(String name) throws CollaborationException {
        try {
            return new XMPPPrivacyList(name, privacy().getPrivacyList(name).getItems());
        } catch (Exception e) {
            throw Stanzas.failure(e);
        }
    }

    /**
     * Stores a list made with createPrivacyList (replacing one of the same name).
     */
    public void addPrivacyList(PrivacyList list) throws CollaborationException {
        XMPPPrivacyList l = (XMPPPrivacyList) list;
        try {
            privacy().updatePrivacyList(l.getName(), l.items());
        } catch (Exception e) {
            throw Stanzas.failure(e);
        }
    }

    /**
     * Returns the stored lists (XMPPPrivacyList), with their items.
     */
    public List listPrivacyLists() throws CollaborationException {
        try {
            List l = new ArrayList();
            for (Iterator i = privacy().getPrivacyLists().iterator(); i.hasNext();) {
                org.jivesoftware.smackx.privacy.PrivacyList p = (org.jivesoftware.smackx.privacy.PrivacyList) i.next();
                l.add(getPrivacyList(p.getName()));
            }
            return l;
        } catch (Exception e) {
            throw Stanzas.failure(e);
        }
    }

    public void removePrivacyList(String name) throws CollaborationException {
        try {
            privacy().deletePrivacyList(name);
        } catch (Exception e) {
            throw Stanzas.failure(e);
        }
    }

    /**
     * Returns a new empty list; addPrivacyList stores it.
     */
    public PrivacyList createPrivacyList(String name) throws CollaborationException {
        return new XMPPPrivacyList(name, null);
    }

    public String getDefaultPrivacyListName() throws CollaborationException {
        try {
            return privacy().getDefaultListName();
        } catch (Exception e) {
            throw Stanzas.failure(e);
        }
    }

    /**
     * Sets the default list; null declines any default.
     */
    public void setDefaultPrivacyListName(String name) throws CollaborationException {
        try {
            if (name == null) {
                privacy().declineDefaultList();
            } else {
                privacy().setDefaultListName(name);
            }
        } catch (Exception e) {
            throw Stanzas.failure(e);
        }
    }

    public String getActivePrivacyListName() throws CollaborationException {
        try {
            return privacy().getActiveListName();
        } catch (Exception e) {
            throw Stanzas.failure(e);
        }
    }

    /**
     * Sets the list active for this session; null declines any.
     */
    public void setActivePrivacyListName(String name) throws CollaborationException {
        try {
            if (name == null) {
                privacy().declineActiveList();
            } else {
                privacy().setActiveListName(name);
            }
        } catch (Exception e) {
            throw Stanzas.failure(e);
        }
    }

    public NotificationService getNotificationService() throws CollaborationException {
        return _notification;
    }

    public synchronized XMPPConferenceService getConferenceService() throws CollaborationException {
        if (_conference == null) {
            _conference = new XMPPConferenceService(this);
        }
        return _conference;
    }

    public synchronized XMPPNewsService getNewsService() throws CollaborationException {
        if (_news == null) {
            _news = new XMPPNewsService(this);
        }
        return _news;
    }

    public synchronized XMPPPersonalStoreService getPersonalStoreService() throws CollaborationException {
        if (_pstore == null) {
            _pstore = new XMPPPersonalStoreService(this);
        }
        return _pstore;
    }

    public XMPPPresenceService getPresenceService() throws CollaborationException {
        if (_presence == null) {
            throw new ServiceUnavailableException("no presence service on this session");
        }
        return _presence;
    }

    public synchronized XMPPStreamingService getStreamingService() throws CollaborationException {
        if (_streaming == null) {
            _streaming = new XMPPStreamingService(this);
        }
        return _streaming;
    }

    /**
     * Audio and video are not offered.
     */
    public MediaService getMediaService() throws CollaborationException {
        throw new ServiceUnavailableException("no media service");
    }
}
