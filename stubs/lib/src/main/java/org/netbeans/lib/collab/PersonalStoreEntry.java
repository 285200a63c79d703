// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

/**
 * An entry of the personal store (contact, folder, bookmark, profile, ...).
 */
public interface PersonalStoreEntry {
}
