package com.sun.im.service.xmpp;

import com.sun.im.service.InviteMessage;

/**
 * Adapter over a library invitation to a room.
 */
public class XMPPInviteMessage extends XMPPMessage implements InviteMessage {

    /**
     * The library invitation serves as both this message and its first part, since the
     * superclasses keep the same object.
     */
    public XMPPInviteMessage(org.netbeans.lib.collab.xmpp.XMPPInviteMessage message) {
        super(message);
    }
}
