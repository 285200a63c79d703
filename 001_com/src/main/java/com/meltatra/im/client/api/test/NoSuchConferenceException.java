package com.meltatra.im.client.api.test;

/**
 * Thrown when a conference looked up by name does not exist.
 */
public class NoSuchConferenceException extends Exception {

    /**
     * Checked, so callers that look up a conference must handle it; the message names the
     * conference.
     */
    public NoSuchConferenceException(String message) {
        super(message);
    }
}
