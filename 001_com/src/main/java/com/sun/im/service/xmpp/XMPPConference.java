/*
 * Adapts a library conference object to the com.sun.im.service Conference interface by forwarding
 * every call to the wrapped instance. Incoming Message arguments are unwrapped through Delegation
 * to the library message they carry. Library objects and exceptions coming back are turned into
 * their com.sun.im.service counterparts with ReflectUtil.getDelegatorObject and then cast.
 * Listener arguments are wrapped in fresh adapter objects before being handed down, so library
 * callbacks reach the caller's listener. The only state is the wrapped conference, which
 * getDelegatedObject exposes to other adapters that need to unwrap it.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceHistory;
import com.sun.im.service.ConferenceListener;
import com.sun.im.service.Delegation;
import com.sun.im.service.InviteMessage;
import com.sun.im.service.InviteMessageStatusListener;
import com.sun.im.service.Message;
import com.sun.im.service.ServiceUnavailableException;
import com.sun.im.service.util.ReflectUtil;

import java.util.Collection;
import java.util.Map;

public class XMPPConference implements Conference, Delegation {

    /**
     * The wrapped library conference, set once by the constructor and the target of every
     * forwarded call. It is typed as the general library Conference, although the constructor
     * accepts only the XMPP implementation.
     */
    org.netbeans.lib.collab.Conference _conf;

    public XMPPConference(org.netbeans.lib.collab.xmpp.XMPPConference conf) {
        _conf = conf;
    }

    /**
     * The message must implement Delegation and delegate to a library Message, otherwise the cast
     * throws ClassCastException. A null message fails with NullPointerException before the library
     * is reached.
     */
    public void addMessage(Message message) throws CollaborationException {
        try {
            _conf.addMessage(
                (org.netbeans.lib.collab.Message)((Delegation)message).getDelegatedObject());
        }
        catch(org.netbeans.lib.collab.CollaborationException e) {
            // Library failures are rethrown as the matching com.sun.im.service exception, so
            // callers never see library exception types. Every method below that declares
            // CollaborationException translates the same way.
            throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
        }
    }

    public void close() throws CollaborationException {
        try {
            _conf.close();
        }
        catch(org.netbeans.lib.collab.CollaborationException e) {
            throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
        }
    }

    public InviteMessage createInviteMessage() throws CollaborationException {
        try {
            // The library creates the invite message, and the converted result is cast to
            // InviteMessage, so a conversion that yields any other type fails with
            // ClassCastException.
            return (InviteMessage)ReflectUtil.getDelegatorObject(_conf.createInviteMessage());
        }
        catch(org.netbeans.lib.collab.CollaborationException e) {
            throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
        }
    }

    public Message createMessage() throws CollaborationException {
        try {
            return (Message)ReflectUtil.getDelegatorObject(_conf.createMessage());
        }
        catch(org.netbeans.lib.collab.CollaborationException e) {
            throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
        }
    }

    public int getDefaultPrivilege() throws CollaborationException {
        try {
            return _conf.getDefaultPrivilege();
        }
        catch(org.netbeans.lib.collab.CollaborationException e) {
            throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
        }
    }

    /**
     * getDestination, getProperty, isPublic, leave and getDisplayName declare no exceptions, and
     * they forward with no conversion or translation.
     */
    public String getDestination() {
        return _conf.getDestination();
    }

    public int getPrivilege() throws CollaborationException {
        try {
            return _conf.getPrivilege();
        }
        catch(org.netbeans.lib.collab.CollaborationException e) {
            throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
        }
    }

    public int getPrivilege(String uid) throws CollaborationException {
        try {
            return _conf.getPrivilege(uid);
        }
        catch(org.netbeans.lib.collab.CollaborationException e) {
            throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
        }
    }

    /**
     * The map is handed to the library as is, so its keys and values must already be in the form
     * the library conference expects.
     */
    public void setPrivileges(Map privileges) throws CollaborationException {
        try {
            _conf.setPrivileges(privileges);
        }
        catch(org.netbeans.lib.collab.CollaborationException e) {
            throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
        }
    }

    public Map listPrivileges() throws CollaborationException {
        try {
            return _conf.listPrivileges();
        }
        catch(org.netbeans.lib.collab.CollaborationException e) {
            throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
        }
    }

    public String getProperty(String name) {
        return _conf.getProperty(name);
    }

    public boolean isPublic() {
        return _conf.isPublic();
    }

    /**
     * A null listener is allowed and reaches the library as a null wrapper. Otherwise a new
     * WrapperInviteMessageStatusListener is created for this one invitation. The message follows
     * the same Delegation rule as in addMessage.
     */
    public void invite(int type, Message message, InviteMessageStatusListener inviteListener) throws CollaborationException {
        try {
            org.netbeans.lib.collab.InviteMessageStatusListener wrapper = null;
            if (inviteListener != null) {
                wrapper = new WrapperInviteMessageStatusListener(inviteListener);
            }
            _conf.invite(type, (org.netbeans.lib.collab.Message)((Delegation)message).getDelegatedObject(), wrapper);
        }
        catch(org.netbeans.lib.collab.CollaborationException e) {
            throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
        }
    }

    /**
     * Each join builds a new WrapperConferenceListener, so joining twice with the same listener
     * gives the library two distinct wrapper objects.
     */
    public void join(ConferenceListener conferenceListener) throws CollaborationException {
        try {
            org.netbeans.lib.collab.ConferenceListener wrapper = null;
            if (conferenceListener != null) {
                wrapper = new WrapperConferenceListener(conferenceListener);
            }
            _conf.join(wrapper);
        }
        catch(org.netbeans.lib.collab.CollaborationException e) {
            throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
        }    
    }

    /**
     * The history is unwrapped by calling getDelegatedObject on it directly, so it must be
     * non-null or a NullPointerException is raised. A null listener is passed down as null.
     */
    public void join(String nick, ConferenceHistory history, ConferenceListener conferenceListener) throws CollaborationException {
        try {
            org.netbeans.lib.collab.ConferenceListener wrapper = null;
            if (conferenceListener != null) {
                wrapper = new WrapperConferenceListener(conferenceListener);
            }
            _conf.join(nick,
                       (org.netbeans.lib.collab.ConferenceHistory)history.getDelegatedObject(),
                       wrapper);
        }
        catch(org.netbeans.lib.collab.CollaborationException e) {
            throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
        }    
    }

    public void leave() {
        _conf.leave();
    }

    public void setDefaultPrivilege(int access) throws CollaborationException {
        try {
            _conf.setDefaultPrivilege(access);
        }
        catch(org.netbeans.lib.collab.CollaborationException e) {
            throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
        }    
    }

    public void setPrivilege(String uid, int param) throws CollaborationException {
        try {
            _conf.setPrivilege(uid, param);
        }
        catch(org.netbeans.lib.collab.CollaborationException e) {
            throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
        }    
    }

    public void setProperty(String name, String value) throws CollaborationException {
        try {
            _conf.setProperty(name, value);
        }
        catch(org.netbeans.lib.collab.CollaborationException e) {
            throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
        }    
    }

    public boolean hasPrivilege(int accessLevel) throws CollaborationException {
        try {
            return _conf.hasPrivilege(accessLevel);
        }
        catch(org.netbeans.lib.collab.CollaborationException e) {
            throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
        }    
    }

    public void moderate(boolean start) throws CollaborationException {
        try {
            _conf.moderate(start);
        }
        catch(org.netbeans.lib.collab.CollaborationException e) {
            throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
        }    
    }

    /**
     * The status and reason go to the library unchanged. Only the message is unwrapped, using the
     * same Delegation rule as in addMessage.
     */
    public void addModeratedMessage(Message msg, int status, String reason) throws CollaborationException {
        try {
            _conf.addModeratedMessage((org.netbeans.lib.collab.Message)((Delegation)msg).getDelegatedObject(), status, reason);
        }
        catch(org.netbeans.lib.collab.CollaborationException e) {
            throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
        }    
    }

    /**
     * The collection comes straight from the library with no per-element conversion, unlike the
     * Message and Conference objects elsewhere in this adapter.
     */
    public Collection getParticipants() throws CollaborationException {
        try {
            return _conf.getParticipants();
        }
        catch(org.netbeans.lib.collab.CollaborationException e) {
            throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
        }    
    }

    public String getDisplayName() {
        return _conf.getDisplayName();
    }

    /**
     * Unlike the methods above, this method and the two event-mask methods catch only the library
     * ServiceUnavailableException and translate it to the com.sun.im.service type.
     */
    public void setDisplayName(String displayName) throws ServiceUnavailableException {
        try {
            _conf.setDisplayName(displayName);
        }
        catch(org.netbeans.lib.collab.ServiceUnavailableException e) {
            throw (ServiceUnavailableException)ReflectUtil.getDelegatorObject(e);
        }    
    }

    public int getEventMask() throws ServiceUnavailableException {
        try {
            return _conf.getEventMask();
        }
        catch(org.netbeans.lib.collab.ServiceUnavailableException e) {
            throw (ServiceUnavailableException)ReflectUtil.getDelegatorObject(e);
        }    
    }

    public void setEventMask(int newMask) throws ServiceUnavailableException {
        try {
            _conf.setEventMask(newMask);
        }
        catch(org.netbeans.lib.collab.ServiceUnavailableException e) {
            throw (ServiceUnavailableException)ReflectUtil.getDelegatorObject(e);
        }    
    }

    public void save() throws CollaborationException {
        try {
            _conf.save();
        }
        catch(org.netbeans.lib.collab.CollaborationException e) {
            throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
        }    
    }

    /**
     * Returns the wrapped library conference, so other adapters can unwrap this object the same
     * way this class unwraps messages.
     */
    public Object getDelegatedObject() {
        return _conf;
    }

}
