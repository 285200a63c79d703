// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

import java.security.cert.X509Certificate;

/**
 * A registration listener that checks the server certificate.
 */
public interface SecureRegistrationListener extends RegistrationListener {

    boolean onX509Certificate(X509Certificate[] chain);
}
