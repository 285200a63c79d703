/*
 * Builds the secure secondary session step by step instead of calling the inherited getSession. It
 * initialises the session for a secondary login, installs an SSL connection factory built from the
 * session's properties, connects with a certificate check that asks the listener, and starts the
 * session only after the connection succeeds.
 */
package com.meltatra.im.client.api;

import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.SSLConnectionFactory;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionListener;
import com.sun.im.service.SecureSessionListener;
import com.sun.im.service.util.CertificateVerify;

import java.io.IOException;
import java.security.cert.X509Certificate;

/**
 * Secondary logins over SSL. The server's certificate is accepted only when the session listener
 * is a SecureSessionListener that accepts it.
 */
public class iIMSecureSecondarySessionFactory extends iIMSecondarySessionFactory {

    public CollaborationSession getSession(String serviceHost, String uid, String password,
            final CollaborationSessionListener listener) throws CollaborationException {
        iIMSession session = new iIMSession();
        session.init(this, serviceHost, uid, password, ConnectionFactory.LOGINTYPE_SECONDARY, listener);
        // The SSL factory is built after init and installed before connect, so the session uses
        // the secured connection.
        SSLConnectionFactory cf = new SSLConnectionFactory(session._props);
        session.connectionFactory = cf;
        try {
            cf.connect(new CertificateVerify() {
                public boolean verify(X509Certificate[] chain) {
                    // Any other listener type makes verify return false, so every certificate is
                    // refused.
                    return listener instanceof SecureSessionListener
                        && ((SecureSessionListener) listener).onX509Certificate(chain);
                }
            });
        } catch (IOException e) {
            // The IOException is reduced to its text, and the session is never started.
            throw new CollaborationException(e.toString());
        }
        session.start();
        return session;
    }
}
