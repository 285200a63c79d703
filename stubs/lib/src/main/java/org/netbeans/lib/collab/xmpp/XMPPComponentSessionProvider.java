// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.xmpp;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.netbeans.lib.collab.AuthenticationException;
import org.netbeans.lib.collab.CollaborationException;
import org.netbeans.lib.collab.CollaborationSessionListener;

/**
 * Logs external components in ("host:port" of the server's port, 5222 by default): the login name is the
 * component's address, the password the secret it shares with the server.
 */
public class XMPPComponentSessionProvider extends XMPPSessionProvider {

    public XMPPComponentSessionProvider() {
    }

    public XMPPSession getSession(String serviceUrl, String component, String secret,
            CollaborationSessionListener listener) throws CollaborationException {
        ComponentConnection c = null;
        try {
            c = new ComponentConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain(component)
                    .setUsernameAndPassword(component, secret).setSendPresence(false)
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build(),
                    host(serviceUrl), port(serviceUrl, 5222), component);
            c.connect();
            c.login();
            return new XMPPComponentSession(c, listener);
        } catch (Exception e) {
            if (c != null) {
                boolean refused = !c._handshaked && c.getStreamId() != null;
                c.disconnect();
                if (refused) {
                    throw new AuthenticationException("The server refused the handshake of " + component);
                }
            }
            throw Stanzas.failure(e);
        }
    }
}
