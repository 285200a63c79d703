// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

/**
 * A named list of privacy rules.
 */
public interface PrivacyList {
}
