package com.sun.im.service;

import java.util.Collection;

/**
 * The session of the conference service.
 */
public interface ConferenceSession extends ConferenceService, CollaborationSession {

    /**
     * Returns the public conferences of a domain or service node.
     */
    Collection listPublicConferences(String node) throws CollaborationException;
}
