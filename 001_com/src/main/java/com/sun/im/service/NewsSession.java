package com.sun.im.service;

/**
 * The session of the news service.
 */
public interface NewsSession extends NewsService, CollaborationSession {
}
