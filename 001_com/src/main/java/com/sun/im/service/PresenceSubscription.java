package com.sun.im.service;

/**
 * A subscription to the presence of others.
 */
public interface PresenceSubscription {
}
