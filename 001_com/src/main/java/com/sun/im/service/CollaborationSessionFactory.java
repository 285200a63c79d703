/*
 * Loads a CollaborationSessionProvider by reflection when constructed and forwards getSession and
 * close to it, so one provider serves the factory for its whole life.
 */
package com.sun.im.service;

/**
 * Hands out sessions through the provider class named by the system property
 * com.sun.im.service.CollaborationSessionFactory, by default the XMPP provider.
 */
public class CollaborationSessionFactory {

    private CollaborationSessionProvider _provider;

    public CollaborationSessionFactory() throws CollaborationException {
        String name = System.getProperty("com.sun.im.service.CollaborationSessionFactory",
                "com.sun.im.service.xmpp.XMPPSessionProvider");
        try {
            // The named class needs an accessible no-argument constructor; a missing class, a
            // failing constructor or a class that is not a provider (ClassCastException) is
            // wrapped in a CollaborationException naming the class.
            _provider = (CollaborationSessionProvider) Class.forName(name)
                    .getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new CollaborationException("Cannot create session provider " + name + ": " + e);
        }
    }

    public CollaborationSession getSession(String serviceUrl, String loginName, String password,
            CollaborationSessionListener listener) throws CollaborationException {
        return _provider.getSession(serviceUrl, loginName, password, listener);
    }

    public void close() {
        _provider.close();
    }
}
