package com.sun.im.service;

/**
 * Creates sessions with a server, and registers new accounts.
 */
public interface CollaborationSessionProvider {

    /**
     * Logs in and returns a ready session.
     */
    CollaborationSession getSession(String serviceUrl, String loginName, String password,
            CollaborationSessionListener listener) throws CollaborationException;

    /**
     * Registers a new account in-band; the listener supplies the fields and hears the outcome.
     */
    void register(String serviceUrl, RegistrationListener listener) throws CollaborationException;

    /**
     * Takes the client application info, which wraps the library's ApplicationInfo.
     */
    void setApplicationInfo(ApplicationInfo info) throws CollaborationException;

    ApplicationInfo getApplicationInfo() throws CollaborationException;

    /**
     * Releases the provider's resources.
     */
    void close();
}
