/*
 * Declares the callback for an invitation, delivering both the conference and the invite message.
 */
package com.sun.im.service;

/**
 * Receives conference invitations.
 */
public interface ConferenceServiceListener {

    void onInvite(Conference conference, InviteMessage invite);
}
