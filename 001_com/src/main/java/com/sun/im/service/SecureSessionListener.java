package com.sun.im.service;

import java.security.cert.X509Certificate;

/**
 * A session listener that decides whether the server's certificate is accepted.
 */
public interface SecureSessionListener extends CollaborationSessionListener {

    /**
     * Returns true to accept the server's certificate chain.
     */
    boolean onX509Certificate(X509Certificate[] chain);
}
