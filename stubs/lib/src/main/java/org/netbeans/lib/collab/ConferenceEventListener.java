// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

/**
 * A room listener that takes participant events as tuples.
 */
public interface ConferenceEventListener extends ConferenceListener {

    void onEvent(ConferenceEventTuple tuple);
}
