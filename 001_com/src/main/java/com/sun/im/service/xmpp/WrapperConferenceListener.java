/*
 * Adapts a service-layer ConferenceListener to the collab library's conference, conference-event
 * and conference-password callbacks. Messages, exceptions and event tuples from the library go
 * through ReflectUtil.getDelegatorObject and are cast to their service types. Every callback does
 * nothing, or returns null, when the wrapped listener is null. getDelegatedObject returns the
 * wrapped listener.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.Delegation;
import com.sun.im.service.util.ReflectUtil;

import org.netbeans.lib.collab.CollaborationException;
import org.netbeans.lib.collab.ConferenceEventHelper;
import org.netbeans.lib.collab.ConferenceEventListener;
import org.netbeans.lib.collab.ConferenceEventTuple;
import org.netbeans.lib.collab.ConferenceListener;
import org.netbeans.lib.collab.ConferencePasswordListener;
import org.netbeans.lib.collab.Message;

public class WrapperConferenceListener implements ConferenceListener, ConferenceEventListener,
        ConferencePasswordListener,Delegation
{
    com.sun.im.service.ConferenceListener _listener;

    public WrapperConferenceListener(com.sun.im.service.ConferenceListener l) {
        _listener = l;
    }

    public Object getDelegatedObject() {
        return _listener;
    }

    public void onError(CollaborationException ce) {
        if(_listener != null) {
            _listener.onError(
                (com.sun.im.service.CollaborationException) ReflectUtil.getDelegatorObject(ce));
        }
    }

    public void onEvent(String string) {
        if(_listener != null) {
            _listener.onEvent(string);
        }
    }

    public void onMessageAdded(Message m) {
        if(_listener != null) {
            _listener.onMessageAdded((com.sun.im.service.Message)
                                      ReflectUtil.getDelegatorObject(m));
        }
    }


    public void onModeratedMessageAdded(Message message) {
        if(_listener != null) {
            _listener.onModeratedMessageAdded(
                (com.sun.im.service.Message) ReflectUtil.getDelegatorObject(message));
        }
    }

    public void onModeratedMessageStatus(Message m, int status, String str) {
        if(_listener != null) {
            _listener.onModeratedMessageStatus(
                (com.sun.im.service.Message) ReflectUtil.getDelegatorObject(m), status, str);
        }
    }

    /**
     * A listener that implements the service ConferenceEventListener gets the converted tuple. Any
     * other listener gets the event as text instead: a ConferenceEventHelper holding just this one
     * tuple is rendered with toString and passed to onEvent(String). This means a plain
     * ConferenceListener still sees structured events.
     */
    public void onEvent(ConferenceEventTuple e) {
        if(_listener != null) {
            if(_listener instanceof com.sun.im.service.ConferenceEventListener) {
                ((com.sun.im.service.ConferenceEventListener)_listener).onEvent(
                    (com.sun.im.service.ConferenceEventTuple) ReflectUtil.getDelegatorObject(e));
            } else {
                ConferenceEventHelper ceh = new ConferenceEventHelper();
                ceh.addTuple(e);
                _listener.onEvent(ceh.toString());
            }
        }
    }

    /**
     * The password comes only from a wrapped listener that itself implements the library's
     * ConferencePasswordListener interface; otherwise null is returned.
     */
    public String getPassword() {
        if(_listener != null) {
            if(_listener instanceof ConferencePasswordListener) {
            return ((ConferencePasswordListener)_listener).getPassword();
            }
        }
            
        return null;
    }
    
}
