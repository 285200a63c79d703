// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

/**
 * Which part of a room's history to receive on joining.
 */
public interface ConferenceHistory {
}
