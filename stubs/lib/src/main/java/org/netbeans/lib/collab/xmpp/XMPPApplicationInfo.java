// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.xmpp;

import org.netbeans.lib.collab.ApplicationInfo;

/**
 * The client application's information as the XMPP provider keeps it.
 */
public class XMPPApplicationInfo extends ApplicationInfo {

    public XMPPApplicationInfo() {
    }

    /**
     * A copy of another application information.
     */
    public XMPPApplicationInfo(ApplicationInfo info) {
    }
}
