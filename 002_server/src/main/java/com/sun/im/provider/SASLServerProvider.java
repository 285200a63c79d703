package com.sun.im.provider;

import com.sun.im.service.AuthenticationException;

import java.util.Map;

import org.netbeans.lib.collab.SASLData;
import org.netbeans.lib.collab.SASLProviderException;

/**
 * Server side of one SASL exchange.
 */
public interface SASLServerProvider {

    /**
     * @param properties the session's settings; "domain" holds the hosted domain
     */
    public void init(Map properties) throws SASLProviderException;

    /**
     * Processes the client's data and sets the response data and status on it.
     */
    public void process(SASLData data) throws SASLProviderException;

    /**
     * @return after success, the authenticated principal under "principal" and optionally a
     * SessionHandle under "session_handle"
     */
    public Map getProperties() throws AuthenticationException;

    /**
     * Each exchange has its own provider from the realm or a factory, so closing affects this
     * exchange only.
     */
    public void close();
}
