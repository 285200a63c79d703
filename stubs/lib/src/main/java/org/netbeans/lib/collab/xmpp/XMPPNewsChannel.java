// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.xmpp;

/**
 * A news channel: a node of the publish-subscribe service pubsub.&lt;domain&gt;.
 */
public class XMPPNewsChannel {

    private final String _node;

    XMPPNewsChannel(String node) {
        _node = node;
    }

    /**
     * Returns the channel's node name.
     */
    public String getDestination() {
        return _node;
    }
}
