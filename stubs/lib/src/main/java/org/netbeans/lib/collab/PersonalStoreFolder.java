// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

/**
 * A folder of the personal store.
 */
public interface PersonalStoreFolder extends PersonalStoreEntry {
}
