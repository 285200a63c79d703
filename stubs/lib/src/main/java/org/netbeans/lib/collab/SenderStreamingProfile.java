// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

/**
 * What a sender offers with a file transfer.
 */
public interface SenderStreamingProfile {
}
