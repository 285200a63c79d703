/*
 * Exposes the library notification service through this API. Listeners are wrapped in the matching
 * Wrapper classes before the library sees them, and messages are unwrapped to their library
 * objects before sending. Library messages and exceptions coming back are swapped for the objects
 * ReflectUtil.getDelegatorObject returns. initialize registers the listener for incoming messages,
 * while createMessage and sendMessage build and send outgoing ones.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.Delegation;
import com.sun.im.service.Message;
import com.sun.im.service.MessageStatusListener;
import com.sun.im.service.NotificationService;
import com.sun.im.service.NotificationServiceListener;
import com.sun.im.service.util.ReflectUtil;

/**
 * Adapter over the library notification service: messages made and sent here are library
 * messages, listeners are wrapped before they reach the library.
 */
public class XMPPNotificationService implements NotificationService, Delegation {

    private org.netbeans.lib.collab.xmpp.XMPPNotificationService _service;

    public XMPPNotificationService(org.netbeans.lib.collab.xmpp.XMPPNotificationService service) {
        _service = service;
    }

    /**
     * Resolves the library service from the session's library session.
     */
    public XMPPNotificationService(XMPPSession session) throws CollaborationException {
        try {
            // The session must wrap a library XMPPSession, and its notification service must be
            // the XMPP one, otherwise a cast throws ClassCastException.
            _service = (org.netbeans.lib.collab.xmpp.XMPPNotificationService)
                ((org.netbeans.lib.collab.xmpp.XMPPSession) session.getDelegatedObject()).getNotificationService();
        } catch (org.netbeans.lib.collab.CollaborationException e) {
            throw (CollaborationException) ReflectUtil.getDelegatorObject(e);
        }
    }

    public Object getDelegatedObject() {
        return _service;
    }

    /**
     * Sets the listener of incoming messages (none for null).
     */
    public void initialize(NotificationServiceListener listener) throws CollaborationException {
        try {
            _service.initialize(listener == null ? null : new WrapperNotificationServiceListener(listener));
        } catch (org.netbeans.lib.collab.CollaborationException e) {
            throw (CollaborationException) ReflectUtil.getDelegatorObject(e);
        }
    }

    public Message createMessage() throws CollaborationException {
        // A null destination is passed to the library as it is.
        return createMessage(null);
    }

    public Message createMessage(String destination) throws CollaborationException {
        try {
            return (Message) ReflectUtil.getDelegatorObject(_service.createMessage(destination));
        } catch (org.netbeans.lib.collab.CollaborationException e) {
            throw (CollaborationException) ReflectUtil.getDelegatorObject(e);
        }
    }

    /**
     * The message must be one of this package's (it wraps a library message).
     */
    public void sendMessage(Message message, MessageStatusListener listener) throws CollaborationException {
        try {
            // Casting throws ClassCastException for any other Message; a null listener reaches the
            // library as null, not wrapped.
            _service.sendMessage((org.netbeans.lib.collab.Message) ((Delegation) message).getDelegatedObject(),
                    listener == null ? null : new WrapperMessageStatusListener(listener));
        } catch (org.netbeans.lib.collab.CollaborationException e) {
            // Library send failures are rethrown as this API's exception, found through
            // ReflectUtil.
            throw (CollaborationException) ReflectUtil.getDelegatorObject(e);
        }
    }
}
