// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

/**
 * Receives presence and subscription events.
 */
public interface PresenceServiceListener {

    void onPresence(Presence presence);

    void onSubscribeRequest(Presence presence);

    void onSubscribed(Presence presence);

    void onUnsubscribe(Presence presence);

    void onUnsubscribed(Presence presence);
}
