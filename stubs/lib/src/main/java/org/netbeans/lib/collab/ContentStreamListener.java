// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

/**
 * Follows a file transfer.
 */
public interface ContentStreamListener {

    void started();

    void closed(int reason, String text);
}
