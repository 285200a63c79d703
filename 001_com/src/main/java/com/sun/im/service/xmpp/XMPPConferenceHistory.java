package com.sun.im.service.xmpp;

import com.sun.im.service.ConferenceHistory;

/**
 * The room history to receive on joining: at most maxMessages past messages (negative: as the
 * room decides).
 */
public class XMPPConferenceHistory implements ConferenceHistory {

    private org.netbeans.lib.collab.xmpp.XMPPConferenceHistory _history;

    public XMPPConferenceHistory(int maxMessages) {
        _history = new org.netbeans.lib.collab.xmpp.XMPPConferenceHistory(maxMessages);
    }

    /**
     * Returns the same library object on every call: the one built in the constructor.
     */
    public Object getDelegatedObject() {
        return _history;
    }
}
