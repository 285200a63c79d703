/*
 * Hands the server's certificate chain to a CertificateVerify during TLS handshakes and builds a
 * socket factory whose SSLContext uses this object as its only trust manager. The verifier takes
 * effect only on sockets from getSocketFactory; the handshake then calls checkServerTrusted, which
 * throws when the verifier answers false. Client chains are always refused and no issuers are
 * offered.
 */
package com.meltatra.im.net;

import com.sun.im.service.util.CertificateVerify;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that lets a CertificateVerify accept or refuse the server's certificate chain.
 * SSLConnectionFactory loads it by name and asks it for a socket factory.
 */
public class JavaxX509TrustManager implements X509TrustManager {

    private CertificateVerify cv;

    public JavaxX509TrustManager(CertificateVerify cv) {
        this.cv = cv;
    }

    /**
     * Each call builds a fresh TLS context; the null key managers and random source leave those to
     * the installed providers.
     */
    public SSLSocketFactory getSocketFactory() throws GeneralSecurityException {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[] { this }, null);
        return ctx.getSocketFactory();
    }

    /**
     * A false answer aborts the handshake with a CertificateException; authType is not consulted.
     */
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (!cv.verify(chain)) {
            throw new CertificateException("server certificate refused");
        }
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("client certificates are not accepted");
    }

    /**
     * An empty array means no acceptable issuer names are offered to the peer.
     */
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
