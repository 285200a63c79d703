package com.sun.im.service;

/**
 * A session listener that chooses TLS.
 */
public interface SecurityListener extends CollaborationSessionListener {

    /**
     * Returns true to ask for TLS.
     */
    boolean useTLS();

    /**
     * Returns true if the session may go on unencrypted when TLS cannot be had.
     */
    boolean continueInClear();

    /**
     * Called once the TLS handshake has finished.
     */
    void securityHandshakeComplete();
}
