// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.xmpp;

/**
 * A group of the directory, known by its id.
 */
public class XMPPGroup extends XMPPPrincipal {

    public XMPPGroup(String uid, String displayName) {
        super(uid, displayName);
    }
}
