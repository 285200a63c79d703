/*
 * Relays message receipts and replies from the collab library to a service-layer
 * MessageStatusListener. onReceipt returns the wrapped listener's boolean answer unchanged.
 * onReply converts the library Message through ReflectUtil.getDelegatorObject and forwards nothing
 * when no listener is set.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.Delegation;
import com.sun.im.service.util.ReflectUtil;

import org.netbeans.lib.collab.Message;
import org.netbeans.lib.collab.MessageStatusListener;

public class WrapperMessageStatusListener implements MessageStatusListener, Delegation {

    private com.sun.im.service.MessageStatusListener _listener;

    public WrapperMessageStatusListener(com.sun.im.service.MessageStatusListener l) {
        _listener = l;
    }

    public Object getDelegatedObject() {
        return _listener;
    }


    public boolean onReceipt(String uid, int status) {
        return _listener.onReceipt(uid, status);
    }

    public void onReply(Message m) {
        if( _listener != null) {
            _listener.onReply((com.sun.im.service.Message)
                                    ReflectUtil.getDelegatorObject(m));
        }
    }

    
}
