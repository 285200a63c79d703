/*
 * Delegates certificate checks to the first X509TrustManager the factory returns. A trust-all
 * flag, read once when each instance is built, comes from the server configuration or a system
 * property; when it is set, checkClientTrusted and checkServerTrusted return without checking.
 */
package com.meltatra.im.server;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The X509 trust manager of the keystore, or no check at all when iim_server.trust_all_cert is
 * set (or the system property that initJSS sets from it).
 */
class MyTrustManager implements X509TrustManager {
    private X509TrustManager _tm;
    /**
     * Either source being true sets the flag; the system property must be exactly "true".
     */
    private boolean _trustAll = ServerConfig.getServerConfig().getBooleanValue(
            SSLContextManager.SERVER_TRUST_ALL_CERT, false)
        || "true".equals(System.getProperty("com.meltatra.im.trust_all_server_certs"));

    MyTrustManager(TrustManagerFactory factory) {
        TrustManager[] tms = factory.getTrustManagers();
        // Only the first X509 manager is kept; any others are ignored.
        for (int i = 0; i < tms.length; i++) {
            if (tms[i] instanceof X509TrustManager) {
                _tm = (X509TrustManager) tms[i];
                break;
            }
        }
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (!_trustAll)
            _tm.checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (!_trustAll)
            _tm.checkServerTrusted(chain, authType);
    }

    /**
     * Issuers come from the delegate even when the flag is set.
     */
    public X509Certificate[] getAcceptedIssuers() {
        return _tm.getAcceptedIssuers();
    }
}
