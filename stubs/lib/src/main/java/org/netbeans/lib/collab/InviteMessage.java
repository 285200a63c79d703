// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

/**
 * An invitation to a room.
 */
public interface InviteMessage extends Message {
}
