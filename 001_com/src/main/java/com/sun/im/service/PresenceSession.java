package com.sun.im.service;

/**
 * The session of the presence service.
 */
public interface PresenceSession extends PresenceService, CollaborationSession {
}
