/*
 * Callbacks for presence updates and the subscription handshake; each receives the Presence that
 * carried the event.
 */
package com.sun.im.service;

/**
 * Receives presence updates and subscription requests.
 */
public interface PresenceServiceListener {

    void onPresence(Presence presence);

    void onSubscribeRequest(Presence presence);

    void onSubscribed(Presence presence);

    void onUnsubscribe(Presence presence);

    void onUnsubscribed(Presence presence);
}
