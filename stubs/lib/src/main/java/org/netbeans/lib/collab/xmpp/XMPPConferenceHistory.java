// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.xmpp;

import org.netbeans.lib.collab.ConferenceHistory;

/**
 * How many of a room's past messages to receive on joining (negative: as the room decides).
 */
public class XMPPConferenceHistory implements ConferenceHistory {

    final int _maxMessages;

    public XMPPConferenceHistory(int maxMessages) {
        _maxMessages = maxMessages;
    }
}
