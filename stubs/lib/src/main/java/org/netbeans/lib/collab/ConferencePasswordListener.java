// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

/**
 * A room listener that supplies the password of a protected room.
 */
public interface ConferencePasswordListener extends ConferenceListener {

    String getPassword();
}
