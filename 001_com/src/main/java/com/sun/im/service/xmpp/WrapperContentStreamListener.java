/*
 * Passes content-stream start and close notifications from the collab library straight to a
 * service-layer ContentStreamListener. The integer and string arguments of closed go through
 * unchanged, and a null listener turns both calls into no-ops.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.Delegation;

import org.netbeans.lib.collab.ContentStreamListener;

public class WrapperContentStreamListener implements ContentStreamListener,Delegation{

    private com.sun.im.service.ContentStreamListener _listener;

    public WrapperContentStreamListener(com.sun.im.service.ContentStreamListener l) {
        _listener = l;
    }

    public Object getDelegatedObject() {
        return _listener;
    }


    public void closed(int param, String st) {
        if( _listener != null) {
            _listener.closed(param, st);
        }
    }

    public void started() {
        if( _listener != null) {
            _listener.started();
        }
    }

}
