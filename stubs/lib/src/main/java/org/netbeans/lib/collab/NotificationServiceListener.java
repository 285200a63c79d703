// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

/**
 * Receives notification messages.
 */
public interface NotificationServiceListener {

    void onMessage(Message message);
}
