// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

/**
 * Receives receipts and replies to a sent message.
 */
public interface MessageStatusListener {

    boolean onReceipt(String recipient, int status);

    void onReply(Message reply);
}
