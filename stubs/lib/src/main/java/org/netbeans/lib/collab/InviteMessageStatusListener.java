// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

/**
 * Receives the answers to an invitation.
 */
public interface InviteMessageStatusListener {

    void onRsvp(String invitee, boolean accepted);

    void onRsvp(String invitee, Message reason, boolean accepted);
}
