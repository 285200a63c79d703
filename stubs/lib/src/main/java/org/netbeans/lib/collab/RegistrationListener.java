// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

import java.net.URL;
import java.util.Map;

/**
 * Takes part in registering, changing and removing an account.
 */
public interface RegistrationListener {

    /** Fills the fields the server asks for; returns false to give up. */
    boolean fillRegistrationInformation(Map fields, String server);

    void redirected(URL url, String server);

    void registered(String server);

    void registrationFailed(String condition, String text, String server);

    void registrationUpdateFailed(String condition, String text, String server);

    void registrationUpdated(String server);

    void unregistered(String server);

    void unregistrationFailed(String condition, String text, String server);
}
