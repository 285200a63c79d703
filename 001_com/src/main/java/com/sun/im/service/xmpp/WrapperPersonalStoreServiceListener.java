/*
 * Relays personal store events from the collab library to a service-layer
 * PersonalStoreServiceListener. onEvent converts each library event through
 * ReflectUtil.getDelegatorObject and forwards it; getDelegatedObject returns the wrapped listener.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.Delegation;
import com.sun.im.service.util.ReflectUtil;

import org.netbeans.lib.collab.PersonalStoreEvent;
import org.netbeans.lib.collab.PersonalStoreServiceListener;

public class WrapperPersonalStoreServiceListener implements PersonalStoreServiceListener, Delegation{

    private com.sun.im.service.PersonalStoreServiceListener _listener;

    public WrapperPersonalStoreServiceListener(com.sun.im.service.PersonalStoreServiceListener l) {
        _listener = l;
    }

    public Object getDelegatedObject() {
        return _listener;
    }

    public void onEvent(PersonalStoreEvent pse) {
        _listener.onEvent((com.sun.im.service.PersonalStoreEvent)
                            ReflectUtil.getDelegatorObject(pse));
    }

}
