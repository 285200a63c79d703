/*
 * Declares how conferences are found, joined and set up; the optional operations are default
 * methods that refuse by throwing, so implementations override only what they support.
 */
package com.sun.im.service;

/**
 * Creates and joins conferences.
 */
public interface ConferenceService {

    Conference getPublicConference(String destination) throws CollaborationException;

    Conference joinPublicConference(String destination, ConferenceListener listener) throws CollaborationException;

    /**
     * Joins under a nick, asking for the given history.
     */
    default Conference joinPublicConference(String nick, ConferenceHistory history, String destination,
            ConferenceListener listener) throws CollaborationException {
        // Without an override, callers passing a nick get ServiceUnavailableException instead of a
        // join without the nick.
        throw new ServiceUnavailableException("joining with a nick is not supported");
    }

    /**
     * Creates a private conference.
     */
    Conference setupConference(ConferenceListener listener, int access) throws CollaborationException;

    /**
     * Unlike setupConference, this form names the destination of the conference it creates.
     */
    Conference setupPublicConference(String destination, ConferenceListener listener, int access)
            throws CollaborationException;

    /**
     * listConference and initialize throw ServiceUnavailableException by default, while the
     * listener add and remove defaults throw the unchecked UnsupportedOperationException, because
     * those two declare no checked exception.
     */
    default Conference[] listConference(int access) throws CollaborationException {
        throw new ServiceUnavailableException("listConference is not supported");
    }

    default void initialize(ConferenceServiceListener listener) throws CollaborationException {
        throw new ServiceUnavailableException("conference listeners are not supported");
    }

    default void addConferenceServiceListener(ConferenceServiceListener listener) {
        throw new UnsupportedOperationException();
    }

    default void removeConferenceServiceListener(ConferenceServiceListener listener) {
        throw new UnsupportedOperationException();
    }
}
