// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

/**
 * A user or group known to the server.
 */
public interface CollaborationPrincipal {
}
