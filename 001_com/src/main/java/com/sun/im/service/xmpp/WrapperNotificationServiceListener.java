/*
 * Hands notification messages from the collab library to a service-layer
 * NotificationServiceListener. onMessage converts each library Message through
 * ReflectUtil.getDelegatorObject and casts it to the service type. It does nothing when no
 * listener is set.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.Delegation;
import com.sun.im.service.util.ReflectUtil;

import org.netbeans.lib.collab.Message;
import org.netbeans.lib.collab.NotificationServiceListener;

public class WrapperNotificationServiceListener implements NotificationServiceListener, Delegation {

    private com.sun.im.service.NotificationServiceListener _listener;

    public WrapperNotificationServiceListener(com.sun.im.service.NotificationServiceListener l) {
        _listener = l;
    }

    public void onMessage(Message message) {
        if( _listener != null) {
            _listener.onMessage((com.sun.im.service.Message)
                                            ReflectUtil.getDelegatorObject(message));
        }
    }

    public Object getDelegatedObject() {
        return _listener;
    }

}
