/*
 * Wraps a library news channel for this API; getDelegatedObject hands the library object back to
 * code that must call the library directly, and getDestination passes through unchanged.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.Delegation;
import com.sun.im.service.NewsChannel;

/**
 * Adapter over a library news channel.
 */
public class XMPPNewsChannel implements NewsChannel, Delegation {

    private org.netbeans.lib.collab.xmpp.XMPPNewsChannel _channel;

    public XMPPNewsChannel(org.netbeans.lib.collab.xmpp.XMPPNewsChannel channel) {
        _channel = channel;
    }

    public Object getDelegatedObject() {
        return _channel;
    }

    /**
     * Returns the channel's node name.
     */
    public String getDestination() {
        return _channel.getDestination();
    }
}
