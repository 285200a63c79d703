// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

/**
 * Receives offered file transfers.
 */
public interface StreamingServiceListener {

    void onContentStream(String sender, ReceiverStreamingProfile profile, ContentStream stream);
}
