// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

/**
 * What a receiver learns of an offered file transfer.
 */
public interface ReceiverStreamingProfile {
}
