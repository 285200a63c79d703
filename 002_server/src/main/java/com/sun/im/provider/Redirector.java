package com.sun.im.provider;

import java.net.InetAddress;
import java.util.List;

/**
 * Tells a connecting client which other hosts serve its user.
 */
public interface Redirector {

    /**
     * @return the hosts to redirect to, or null to serve the user here
     */
    public List getOtherHost(InetAddress client, String uid, String domain);
}
