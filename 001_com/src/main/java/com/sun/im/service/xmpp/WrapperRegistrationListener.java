package com.sun.im.service.xmpp;

import com.sun.im.service.RegistrationListener;

import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.netbeans.lib.collab.SecureRegistrationListener;

/**
 * This class is used as a wrapper that forwards registration callbacks
 * to a com.sun.im.service RegistrationListener.
 *
 */
public class WrapperRegistrationListener implements SecureRegistrationListener {

    private RegistrationListener _listener;

    public WrapperRegistrationListener(RegistrationListener l) {
        _listener = l;
    }


    /**
     * Method to fill out the registration information.
     *
     */
    public boolean fillRegistrationInformation(Map params, String msg) {
        // The params map is passed through as the same object, so fields the listener fills are
        // visible to the caller.
        return _listener.fillRegistrationInformation(params, msg);
    }

    /**
     * Method called to verify the certificate chain presented by the server
     *
     */
    public boolean onX509Certificate(X509Certificate[] chain) {
        // The listener must also implement the service SecureRegistrationListener. Otherwise this
        // cast throws ClassCastException instead of returning false.
        return ((com.sun.im.service.SecureRegistrationListener)_listener).
                                                onX509Certificate(chain);
    }

    /**
     * Method called when a redirect is received from the server. A
     * client may follow redirect if it chooses to.
     */
    public void redirected(URL url, String msg) {
        _listener.redirected(url,msg);
    }

    /**
     * Method called when the Registration was successful.
     */
    public void registered(String msg) {
        _listener.registered(msg);
    }

    /**
     * Method called when the Registration failed.
     */
    public void registrationFailed(String msg1, String msg2, String msg3) {
        // The three strings are forwarded in the same order.
        _listener.registrationFailed(msg1,msg2,msg3);
    }

    /**
     * Method called when Registration update operation failed.
     */
    public void registrationUpdateFailed(String msg1, String msg2, String msg3) {
        _listener.registrationUpdateFailed(msg1,msg2,msg3);
    }

    /**
     * Method called when Registration update operation was successful.
     */
    public void registrationUpdated(String msg) {
        _listener.registrationUpdated(msg);
    }

    /**
     * Method called when the UnRegistration was successful.
     */
    public void unregistered(String msg) {
        _listener.unregistered(msg);
    }

    /**
     * Method called when the UnRegistration failed.
     */
    public void unregistrationFailed(String msg1, String msg2, String msg3) {
        _listener.unregistrationFailed(msg1,msg2,msg3);
    }

}
