/*
 * Keeps the last UserStatus of each watched user in a Hashtable keyed by uid, filled through
 * setStatus. A queue's status is stored under its UID. fire passes presence text to the listener
 * until close clears it.
 */
package com.meltatra.im.client.api;

import com.meltatra.im.net.UserStatus;
import com.meltatra.im.net.iIMQueue;
import com.sun.im.service.PresenceInfoListener;
import com.sun.im.service.PresenceSubscription;

import java.util.Hashtable;

/**
 * A presence subscription: the last status of each watched uid and the listener told of changes.
 */
public class iIMPresenceSubscription implements PresenceSubscription {

    private PresenceInfoListener _listener;
    private Hashtable _status = new Hashtable();

    public iIMPresenceSubscription(iIMSession session, PresenceInfoListener listener) {
        _listener = listener;
    }

    void setStatus(String uid, UserStatus s) {
        // Hashtable refuses null, so a null uid or status throws NullPointerException.
        _status.put(uid, s);
    }

    void setStatus(iIMQueue q, UserStatus s) {
        setStatus(q.getUID(), s);
    }

    void setStatus(iIMQueue[] q, UserStatus[] s) {
        // The arrays pair up by index, so s must have at least q.length elements.
        for (int i = 0; i < q.length; i++) {
            setStatus(q[i], s[i]);
        }
    }

    UserStatus getStatus(iIMQueue q) {
        return (UserStatus) _status.get(q.getUID());
    }

    void fire(String presenceInfo) {
        if (_listener != null) {
            _listener.onPresenceInfo(presenceInfo);
        }
    }

    /** Stops the notifications. */
    void close() {
        // After this, fire does nothing, but the stored statuses are kept.
        _listener = null;
    }
}
