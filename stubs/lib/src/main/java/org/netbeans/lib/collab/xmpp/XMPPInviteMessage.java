// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.xmpp;

import org.netbeans.lib.collab.InviteMessage;

/**
 * An invitation to a room; its content is the reason given.
 */
public class XMPPInviteMessage extends XMPPMessage implements InviteMessage {

    XMPPInviteMessage(XMPPSession session, String room) {
        super(session, null, room);
    }
}
