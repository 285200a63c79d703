/*
 * Approves or rejects a server certificate during a JSS SSL handshake. A certificate with no
 * listed validity problems is accepted; one with problems is accepted only when the trust-all flag
 * is on. Every reason code is collected with the subject DN into one log entry, written at info
 * level on acceptance and error level on rejection. The flag comes from a system property read
 * once at class load, and getInstance hands out one shared instance.
 */
package com.meltatra.im.server;

import java.util.Enumeration;

import org.mozilla.jss.crypto.X509Certificate;
import org.mozilla.jss.ssl.SSLCertificateApprovalCallback;

public class ApprovalCallback implements SSLCertificateApprovalCallback {
    private static ApprovalCallback theInstance = null;
    /**
     * Public and mutable, so code can change it after class load; approve reads it on every call.
     */
    public static boolean trustAllServerCerts = false;

    static
    {
        try {
            String tmp = System.getProperty("com.meltatra.im.trust_all_server_certs");

            // Only the exact lowercase string true sets the flag; TRUE, yes or a missing property
            // leave it off.
            if (tmp != null && tmp.equals("true")) {
                trustAllServerCerts = true;
            } else {
                trustAllServerCerts = false;
            }
        } catch ( Exception e ) {
            e.printStackTrace();
            //Turn off the trust_All_Certs option
            trustAllServerCerts = false;
        }

    }
    private ApprovalCallback() {
    }

    public static ApprovalCallback getInstance() {
        if ( theInstance == null ) {
            theInstance = new ApprovalCallback();
        }
        return theInstance;
    }

    public boolean approve( X509Certificate cert,
    ValidityStatus status )
    {
        boolean accept = true;
        StringBuffer ret = new StringBuffer("[ApprovalCallback]");
        ret.append("SubjectDN = " + cert.getSubjectDN().getName() + " \n");
        Enumeration errors = status.getReasons();
        // Counts every reported problem; zero means the status listed none.
        int numReasons = 0;
        while( errors.hasMoreElements() ) {
            ValidityItem item = (ValidityItem)errors.nextElement();
            int reason = item.getReason();
            numReasons++;
            switch( reason ) {
                case ValidityStatus.BAD_CERT_DOMAIN:
                    ret.append("Unknown issuer of the certificate["+reason+"] \n");
                    break;
                case ValidityStatus.UNKNOWN_ISSUER:
                    ret.append("Unknown issuer of the certificate["+reason+"] \n");
                    break;
                case ValidityStatus.UNTRUSTED_ISSUER:
                    ret.append("Received a certificate with untrusted issuer["+reason+"] \n");
                    break;
                case ValidityStatus.UNTRUSTED_CERT:
                    ret.append("Received a untrusted certificate["+reason+"] \n");
                    break;
                case ValidityStatus.CA_CERT_INVALID:
                    ret.append("CA Cert of the certificate is invalid["+reason+"] \n");
                    break;
                default:
                    ret.append("Untrusted certificate["+reason+"] \n");
                    break;
            }
        }
        // Example: with two reasons and the flag off, both are logged and the certificate is
        // rejected. The flag only matters once at least one reason exists.
        if(numReasons == 0) {
            ret.append("Received Trusted Certificate \n");
            Log.info(ret.toString());
            accept = true;
        }else if (trustAllServerCerts) {
            ret.append("Trusting the certificate as the option of trust all certs is set \n");
            Log.info(ret.toString());
            accept = true;
        } else {
            ret.append("Rejecting the certificate \n");
            Log.error(ret.toString());
            accept = false;
        }
        return accept;
    }

}
