// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

/**
 * Receives invitations to rooms.
 */
public interface ConferenceServiceListener {

    void onInvite(Conference conference, InviteMessage invite);
}
