package com.sun.im.service;

import java.net.URL;
import java.util.Map;

/**
 * Drives an in-band registration, password change or unregistration.
 */
public interface RegistrationListener {

    /**
     * Fills the fields the server asks for; returns false to abort.
     */
    boolean fillRegistrationInformation(Map fields, String server);

    /**
     * The server wants the registration done at the given URL.
     */
    void redirected(URL url, String server);

    /**
     * Registration with the given server succeeded.
     */
    void registered(String server);

    /**
     * Registration failed; the code and text are those the server reports.
     */
    void registrationFailed(String errorCode, String errorText, String server);

    /**
     * The two registrationUpdate callbacks report on a change such as a new password.
     */
    void registrationUpdated(String server);

    void registrationUpdateFailed(String errorCode, String errorText, String server);

    /**
     * The two unregistration callbacks report on removing the registration.
     */
    void unregistered(String server);

    void unregistrationFailed(String errorCode, String errorText, String server);
}
