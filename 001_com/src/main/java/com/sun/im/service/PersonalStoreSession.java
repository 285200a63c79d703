package com.sun.im.service;

/**
 * The session of the personal store service.
 */
public interface PersonalStoreSession extends PersonalStoreService, CollaborationSession {
}
