/*
 * Gateway entry of the personal store that describes another service by host, name and service,
 * and reports its feature set and registration state.
 */
package com.sun.im.service;

import java.util.Set;

/**
 * A gateway to another service.
 */
public interface PersonalGateway extends PersonalStoreEntry {

    String getHostName() throws CollaborationException;

    String getName() throws CollaborationException;

    String getService() throws CollaborationException;

    /**
     * The listener's callbacks carry the exchange: filling the asked fields, then registered or
     * registrationFailed.
     */
    void register(RegistrationListener listener) throws CollaborationException;

    void unregister(RegistrationListener listener) throws CollaborationException;

    Set getSupportedFeatures() throws CollaborationException;

    boolean isSupportedFeature(String feature) throws CollaborationException;

    boolean isRegistered() throws CollaborationException;
}
