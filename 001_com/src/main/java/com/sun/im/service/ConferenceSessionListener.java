package com.sun.im.service;

/**
 * A session listener that receives conference invitations.
 */
public interface ConferenceSessionListener extends CollaborationSessionListener {

    /**
     * The same callback as ConferenceServiceListener, delivered as a session listener.
     */
    void onInvite(Conference conference, InviteMessage invite);
}
