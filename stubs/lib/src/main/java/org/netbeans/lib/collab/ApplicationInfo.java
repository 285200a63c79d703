// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

/**
 * Information about the client application.
 */
public class ApplicationInfo {
}
