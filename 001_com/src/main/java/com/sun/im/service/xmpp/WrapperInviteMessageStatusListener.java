/*
 * Relays invitation replies from the collab library to a service-layer
 * InviteMessageStatusListener. The two-argument onRsvp passes the identifier and the accepted flag
 * as they are. The three-argument form also converts the library Message to its service
 * counterpart through ReflectUtil.getDelegatorObject before forwarding.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.Delegation;
import com.sun.im.service.util.ReflectUtil;

import org.netbeans.lib.collab.InviteMessageStatusListener;
import org.netbeans.lib.collab.Message;

public class WrapperInviteMessageStatusListener implements InviteMessageStatusListener,Delegation{

    private com.sun.im.service.InviteMessageStatusListener _listener;

    public WrapperInviteMessageStatusListener(com.sun.im.service.InviteMessageStatusListener l) {
        _listener = l;
    }

    public Object getDelegatedObject() {
        return _listener;
    }


    public void onRsvp(String uid, boolean accepted) {
        _listener.onRsvp(uid,accepted);
    }

    public void onRsvp(String id, Message m, boolean accepted) {
        _listener.onRsvp(id, (com.sun.im.service.Message)
                                    ReflectUtil.getDelegatorObject(m),accepted);
        
    }

    
}
