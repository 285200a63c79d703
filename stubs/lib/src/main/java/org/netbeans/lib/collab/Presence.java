// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

/**
 * A presence document of one presentity, as the presence service hands it around: PIDF text
 * (&lt;presence xmlns="urn:ietf:params:xml:ns:pidf" entity="..."&gt; with tuples holding a basic
 * status OPEN, CLOSED, AWAY, IDLE or BUSY and a note).
 */
public class Presence {

    private final String _document;

    public Presence(String document) {
        _document = document;
    }

    /**
     * Returns the document.
     */
    public String toString() {
        return _document;
    }
}
