package com.sun.im.provider;

import java.util.Map;
import java.util.Set;

/**
 * Verifies single sign-on tokens. Loaded by class name.
 */
public interface SSOProvider {

    /**
     * Unlike verify and refresh, which answer with a boolean, a setup failure is reported by any
     * exception.
     */
    public void open() throws Exception;

    public void close();

    /**
     * Checks that the token belongs to the user and puts the named user attributes into
     * attributes.
     * @return true when the token is valid for the user
     */
    public boolean verify(String uid, String token, Map attributes, Set attributeNames);

    /**
     * Refreshes the user's single sign-on session.
     * @return false when the session is no longer valid
     */
    public boolean refresh(String uid);
}
