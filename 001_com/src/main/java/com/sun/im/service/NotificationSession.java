package com.sun.im.service;

/**
 * The session of the notification service.
 */
public interface NotificationSession extends NotificationService, CollaborationSession {
}
