/*
 * Publishes the user's presence, subscribes to and fetches the presence of others one presentity
 * or an array at a time, and controls who may see the user's presence through cancel and access
 * rules. Access rules are added, read by id and saved through separate calls. Directed publish,
 * authorize and the listener methods have defaults that refuse unless overridden.
 */
package com.sun.im.service;

import java.util.Collection;

/**
 * Publishes the user's presence and subscribes to others'.
 */
public interface PresenceService {

    void subscribe(String presentity) throws CollaborationException;

    void subscribe(String[] presentities) throws CollaborationException;

    void unsubscribe(String presentity) throws CollaborationException;

    void unsubscribe(String[] presentities) throws CollaborationException;

    void publish(Presence presence) throws CollaborationException;

    /**
     * Sends the presence to one requestor only.
     */
    default void publish(Presence presence, String requestor) throws CollaborationException {
        // Refuses with ServiceUnavailableException unless overridden; a caller can catch it and
        // use the one-argument publish instead.
        throw new ServiceUnavailableException("directed presence is not supported");
    }

    Presence fetchPresence(String presentity) throws CollaborationException;

    Presence[] fetchPresence(String[] presentities) throws CollaborationException;

    /**
     * Withdraws a subscriber's permission to see the user's presence.
     */
    void cancel(String subscriber) throws CollaborationException;

    /**
     * Grants a pending subscription request.
     */
    default void authorize(String subscriber) throws CollaborationException {
        throw new ServiceUnavailableException("authorize is not supported");
    }

    void addAccessRule(PresenceAccessRule rule) throws CollaborationException;

    /**
     * Returns the PresenceAccessRules.
     */
    Collection getAccessRules(String id) throws CollaborationException;

    void saveAccessRules() throws CollaborationException;

    /**
     * The default refuses with a checked ServiceUnavailableException, while the add and remove
     * methods below throw unchecked UnsupportedOperationException.
     */
    default void initialize(PresenceServiceListener listener) throws CollaborationException {
        throw new ServiceUnavailableException("presence listeners are not supported");
    }

    default void addPresenceServiceListener(PresenceServiceListener listener) {
        throw new UnsupportedOperationException();
    }

    default void removePresenceServiceListener(PresenceServiceListener listener) {
        throw new UnsupportedOperationException();
    }
}
