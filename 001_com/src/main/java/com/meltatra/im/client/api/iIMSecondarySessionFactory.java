package com.meltatra.im.client.api;

import com.meltatra.im.net.ConnectionFactory;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionListener;

/**
 * Session provider for secondary logins (monitors, probes): such a session opens no message
 * queue and leaves the user's presence alone.
 */
public class iIMSecondarySessionFactory extends iIMSessionFactory {

    public CollaborationSession getSession(String serviceHost, String uid, String password,
            CollaborationSessionListener listener) throws CollaborationException {
        // Same login as the base factory, only with LOGINTYPE_SECONDARY.
        return getSession(serviceHost, uid, password, ConnectionFactory.LOGINTYPE_SECONDARY, listener);
    }
}
