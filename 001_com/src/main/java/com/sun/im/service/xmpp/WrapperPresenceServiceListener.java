/*
 * Relays presence and subscription callbacks from the collab library to a service-layer
 * PresenceServiceListener. Each of the five callbacks converts the library Presence through
 * ReflectUtil.getDelegatorObject, casts it to the service Presence and calls the method of the
 * same name. No other work is done, so the order and timing of calls are exactly those of the
 * library. getDelegatedObject returns the wrapped listener.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.Delegation;
import com.sun.im.service.util.ReflectUtil;

import org.netbeans.lib.collab.Presence;
import org.netbeans.lib.collab.PresenceServiceListener;

public class WrapperPresenceServiceListener implements PresenceServiceListener, Delegation{

    private com.sun.im.service.PresenceServiceListener _listener;

    public WrapperPresenceServiceListener(com.sun.im.service.PresenceServiceListener l) {
        _listener = l;
    }

    public Object getDelegatedObject() {
        return _listener;
    }

    public void onPresence(Presence p) {
        _listener.onPresence((com.sun.im.service.Presence)
                                    ReflectUtil.getDelegatorObject(p));
    }

    public void onSubscribeRequest(Presence p) {
        _listener.onSubscribeRequest((com.sun.im.service.Presence)
                                    ReflectUtil.getDelegatorObject(p));

    }

    public void onSubscribed(Presence p) {
        _listener.onSubscribed((com.sun.im.service.Presence)
                                    ReflectUtil.getDelegatorObject(p));

    }

    public void onUnsubscribe(Presence p) {
        _listener.onUnsubscribe((com.sun.im.service.Presence)
                                    ReflectUtil.getDelegatorObject(p));

    }

    public void onUnsubscribed(Presence p) {
        _listener.onUnsubscribed((com.sun.im.service.Presence)
                                    ReflectUtil.getDelegatorObject(p));

    }

}
