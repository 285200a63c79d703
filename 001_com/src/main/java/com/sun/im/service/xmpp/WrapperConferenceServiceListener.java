/*
 * Relays conference invitations from the collab library to a service-layer
 * ConferenceServiceListener. onInvite converts both the library Conference and the InviteMessage
 * with ReflectUtil.getDelegatorObject, casts them to their service types and forwards them
 * together. getDelegatedObject returns the wrapped listener.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.Delegation;
import com.sun.im.service.util.ReflectUtil;

import org.netbeans.lib.collab.Conference;
import org.netbeans.lib.collab.ConferenceServiceListener;
import org.netbeans.lib.collab.InviteMessage;

public class WrapperConferenceServiceListener  
                                implements ConferenceServiceListener, Delegation {

    private com.sun.im.service.ConferenceServiceListener _listener; 

    public WrapperConferenceServiceListener(com.sun.im.service.ConferenceServiceListener l) {
        _listener = l;
    }


    public Object getDelegatedObject() {
        return _listener;
    }

    public void onInvite(Conference c,
                         InviteMessage im) {
        _listener.onInvite((com.sun.im.service.Conference)
                            ReflectUtil.getDelegatorObject(c),
                            (com.sun.im.service.InviteMessage)
                            ReflectUtil.getDelegatorObject(im));
    }

}
