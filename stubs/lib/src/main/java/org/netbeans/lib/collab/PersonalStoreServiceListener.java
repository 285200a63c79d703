// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

/**
 * Receives the changes of the personal store.
 */
public interface PersonalStoreServiceListener {

    void onEvent(PersonalStoreEvent event);
}
