// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.xmpp;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.X509TrustManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Mechanisms;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.ping.PingManager;
import org.jxmpp.jid.parts.Localpart;
import org.netbeans.lib.collab.ApplicationInfo;
import org.netbeans.lib.collab.AuthenticationListener;
import org.netbeans.lib.collab.CollaborationException;
import org.netbeans.lib.collab.CollaborationSessionListener;
import org.netbeans.lib.collab.RegistrationListener;
import org.netbeans.lib.collab.SecureRegistrationListener;
import org.netbeans.lib.collab.SecurityListener;

/**
 * Opens XMPP client sessions ("host[:port]", port 5222 by default) and registers accounts. A
 * session uses STARTTLS when its listener asks for it (SecurityListener.useTLS), lets the listener
 * judge the server certificate, and goes on in clear only when the listener allows it; an
 * AuthenticationListener is shown the server's SASL mechanisms this library can use (it uses the
 * strongest of them). Reads the system properties
 * org.netbeans.lib.collab.xmpp.log (true: Smack debug output) and
 * org.netbeans.lib.collab.xmpp.session.keepaliveinterval (seconds between keep-alive pings).
 */
public class XMPPSessionProvider {

    static {
        // Subscription requests go to the presence listeners, not answered by Smack.
        Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
        if (Boolean.getBoolean("org.netbeans.lib.collab.xmpp.log")) {
            SmackConfiguration.DEBUG = true;
        }
    }

    private ApplicationInfo _info = new XMPPApplicationInfo();

    public XMPPSessionProvider() {
    }

    /**
     * Connects, secures, authenticates and binds a session for loginName ("user" or
     * "user@domain"; the domain defaults to the host of serviceUrl).
     */
    public XMPPSession getSession(String serviceUrl, String loginName, String password,
            CollaborationSessionListener listener) throws CollaborationException {
        String domain = host(serviceUrl);
        int at = loginName.indexOf('@');
        if (at >= 0) {
            domain = loginName.substring(at + 1);
            loginName = loginName.substring(0, at);
        }
        boolean tls = listener instanceof SecurityListener && ((SecurityListener) listener).useTLS();
        XMPPTCPConnection c = connect(serviceUrl, domain, loginName, password, tls, listener);
        try {
            if (tls && !c.isSecureConnection() && !((SecurityListener) listener).continueInClear()) {
                throw new CollaborationException("The server offers no TLS");
            }
            if (c.isSecureConnection()) {
                ((SecurityListener) listener).securityHandshakeComplete();
            }
            Mechanisms m = c.getFeature(Mechanisms.ELEMENT, Mechanisms.NAMESPACE);
            if (listener instanceof AuthenticationListener && m != null) {
                // the listener chooses among the server's mechanisms this library can do
                List names = new ArrayList(m.getMechanisms());
                names.retainAll(SASLAuthentication.getRegisterdSASLMechanisms().values());
                ((AuthenticationListener) listener).useAuthenticationMechanism(
                        (String[]) names.toArray(new String[names.size()]));
            }
            c.login();
            if (listener instanceof AuthenticationListener) {
                ((AuthenticationListener) listener).authenticationComplete();
            }
            String keepalive = System.getProperty("org.netbeans.lib.collab.xmpp.session.keepaliveinterval");
            if (keepalive != null) {
                PingManager.getInstanceFor(c).setPingInterval(Integer.parseInt(keepalive));
            }
            // the services listen before the initial presence, which brings the messages kept for
            // the user; once a round trip after it is answered, the server counts the session as
            // available and what is sent to the user reaches it
            XMPPSession s = new XMPPSession(c, listener);
            c.sendStanza(new Presence(Presence.Type.available));
            Stanzas.query(c, IQ.Type.get, c.getXMPPServiceDomain().toString(), "query",
                    "http://jabber.org/protocol/disco#info", null);
            return s;
        } catch (Exception e) {
            c.disconnect();
            throw Stanzas.failure(e);
        }
    }

    /**
     * In-band registration: asks the listener to fill the fields the server wants
     * ("username", "password", ...) and creates the account.
     */
    public void register(String serviceUrl, RegistrationListener listener) throws CollaborationException {
        String server = host(serviceUrl);
        XMPPTCPConnection c = connect(serviceUrl, server, null, null, true, listener);
        try {
            AccountManager am = AccountManager.getInstance(c);
            am.sensitiveOperationOverInsecureConnection(true);
            Map fields = new HashMap();
            for (Iterator i = am.getAccountAttributes().iterator(); i.hasNext();) {
                fields.put(i.next(), "");
            }
            if (!listener.fillRegistrationInformation(fields, server)) {
                return;
            }
            Map attributes = new HashMap(fields);
            String user = (String) attributes.remove("username");
            String password = (String) attributes.remove("password");
            try {
                am.createAccount(Localpart.from(user), password, attributes);
                listener.registered(server);
            } catch (XMPPException.XMPPErrorException e) {
                listener.registrationFailed(e.getStanzaError().getCondition().toString(),
                        e.getStanzaError().getDescriptiveText(), server);
            }
        } catch (Exception e) {
            throw Stanzas.failure(e);
        } finally {
            c.disconnect();
        }
    }

    public void setApplicationInfo(ApplicationInfo info) throws CollaborationException {
        _info = info;
    }

    public ApplicationInfo getApplicationInfo() throws CollaborationException {
        return _info;
    }

    /**
     * Sessions close on their own logout; nothing is shared between them.
     */
    public void close() {
    }

    /**
     * Adds the settings of this kind of provider (none here; a proxy in ProxySessionProvider).
     */
    void configure(XMPPTCPConnectionConfiguration.Builder b) {
    }

    static String host(String serviceUrl) {
        int colon = serviceUrl.lastIndexOf(':');
        return colon < 0 ? serviceUrl : serviceUrl.substring(0, colon);
    }

    static int port(String serviceUrl, int port) {
        int colon = serviceUrl.lastIndexOf(':');
        return colon < 0 ? port : Integer.parseInt(serviceUrl.substring(colon + 1));
    }

    /**
     * Opens the stream (with STARTTLS when tls is set and the server offers it, the certificate
     * judged by the listener) without logging in.
     */
    XMPPTCPConnection connect(String serviceUrl, String domain, String user, String password, boolean tls,
            final Object listener) throws CollaborationException {
        XMPPTCPConnection c = null;
        try {
            XMPPTCPConnectionConfiguration.Builder b = XMPPTCPConnectionConfiguration.builder()
                    .setXmppDomain(domain).setHost(host(serviceUrl)).setPort(port(serviceUrl, 5222)).setSendPresence(false)
                    .setSecurityMode(tls ? ConnectionConfiguration.SecurityMode.ifpossible
                            : ConnectionConfiguration.SecurityMode.disabled)
                    .setCustomX509TrustManager(new X509TrustManager() {
                        public void checkClientTrusted(X509Certificate[] chain, String auth) {
                        }

                        public void checkServerTrusted(X509Certificate[] chain, String auth)
                                throws CertificateException {
                            boolean ok = listener instanceof SecurityListener
                                    ? ((SecurityListener) listener).onX509Certificate(chain)
                                    : listener instanceof SecureRegistrationListener
                                    && ((SecureRegistrationListener) listener).onX509Certificate(chain);
                            if (!ok) {
                                throw new CertificateException("Server certificate refused");
                            }
                        }

                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    })
                    // the listener has judged the certificate, host name included
                    .setHostnameVerifier((host, session) -> true);
            if (user != null) {
                b.setUsernameAndPassword(user, password);
            }
            configure(b);
            c = new XMPPTCPConnection(b.build());
            c.connect();
            return c;
        } catch (Exception e) {
            if (c != null) {
                c.disconnect();
            }
            throw Stanzas.failure(e);
        }
    }
}
