// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.xmpp;

import org.netbeans.lib.collab.CollaborationException;
import org.netbeans.lib.collab.CollaborationPrincipal;
import org.netbeans.lib.collab.CollaborationSessionListener;

/**
 * The session of an external component: it sends and receives stanzas under the component's
 * address; it has no roster and no presence service.
 */
public class XMPPComponentSession extends XMPPSession {

    XMPPComponentSession(ComponentConnection conn, CollaborationSessionListener listener) {
        super(conn, listener);
    }

    /**
     * Returns the component.
     */
    public CollaborationPrincipal getPrincipal() throws CollaborationException {
        return new XMPPPrincipal(_conn.getXMPPServiceDomain().toString(), null);
    }
}
