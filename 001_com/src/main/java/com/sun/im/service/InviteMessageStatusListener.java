package com.sun.im.service;

/**
 * Hears the answers to an invitation.
 */
public interface InviteMessageStatusListener {

    void onRsvp(String invitee, boolean accepted);

    /**
     * A variant that also carries the invitee's reply message.
     */
    void onRsvp(String invitee, Message reason, boolean accepted);
}
