// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

/**
 * A presence document of one presentity, as the presence service hands it around.
 */
public class Presence {
}
