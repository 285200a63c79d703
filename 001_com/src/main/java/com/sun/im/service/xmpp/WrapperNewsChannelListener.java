/*
 * Adapts a service-layer NewsChannelListener to the collab library's news channel callbacks.
 * Library messages and exceptions are converted through ReflectUtil.getDelegatorObject and cast to
 * their service types. Plain strings and status codes pass through unchanged. Most callbacks do
 * nothing when the wrapped listener is null, and getDelegatedObject returns that listener.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.Delegation;
import com.sun.im.service.util.ReflectUtil;

import org.netbeans.lib.collab.CollaborationException;
import org.netbeans.lib.collab.Message;
import org.netbeans.lib.collab.NewsChannelListener;

public class WrapperNewsChannelListener implements NewsChannelListener,Delegation {

    private com.sun.im.service.NewsChannelListener _listener;

    public WrapperNewsChannelListener(com.sun.im.service.NewsChannelListener l) {
        _listener = l;
    }

    public Object getDelegatedObject() {
        return _listener;
    }


    public void onError(CollaborationException ce) {
        if(_listener != null) {
            _listener.onError((com.sun.im.service.CollaborationException)
                                ReflectUtil.getDelegatorObject(ce));
        }
    }

    public void onEvent(String eventDisplay) {
        if(_listener != null) {
            _listener.onEvent(eventDisplay);
        }
    }

    public void onMessageAdded(Message message) {
        if(_listener != null) {
            _listener.onMessageAdded((com.sun.im.service.Message)
                                    ReflectUtil.getDelegatorObject(message));
        }
    }


    /**
     * The string argument is forwarded as is, alongside the converted message.
     */
    public void onMessageModified(String string, Message message) {
        if(_listener != null) {
            _listener.onMessageModified(string, (com.sun.im.service.Message)
                                    ReflectUtil.getDelegatorObject(message));
        }
    }

    /**
     * Only a string arrives here, so nothing needs converting before forwarding.
     */
    public void onMessageRemoved(String string) {
        if(_listener != null) {
            _listener.onMessageRemoved(string);
        }
    }

    public void onModeratedMessageAdded(Message m) {
        if(_listener != null) {
            _listener.onModeratedMessageAdded((com.sun.im.service.Message)
                                    ReflectUtil.getDelegatorObject(m));
        }
    }

    /**
     * Converts the message, while the integer status and the string pass through untouched; this
     * is the one callback here that forwards without first checking the listener.
     */
    public void onModeratedMessageStatus(Message message, int param, String string) {
        _listener.onModeratedMessageStatus((com.sun.im.service.Message)
                                ReflectUtil.getDelegatorObject(message),
                                param, string);
    }

    
}
