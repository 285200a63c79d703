// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

/**
 * One participant event of a room: who, and the participant's new status.
 */
public class ConferenceEventTuple {

    public String destination;
    public String status;

    public ConferenceEventTuple(String destination) {
        this.destination = destination;
    }
}
