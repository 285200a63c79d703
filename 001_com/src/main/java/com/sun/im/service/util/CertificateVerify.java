package com.sun.im.service.util;

import java.security.cert.X509Certificate;

/**
 * Decides whether a server's certificate chain is trusted.
 */
public interface CertificateVerify {

    /**
     * Returns true to accept the chain.
     */
    boolean verify(X509Certificate[] chain);
}
