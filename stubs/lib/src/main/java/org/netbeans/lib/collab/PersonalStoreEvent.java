// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

/**
 * A change of the personal store.
 */
public interface PersonalStoreEvent {
}
