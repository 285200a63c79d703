// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

/**
 * Audio and video sessions.
 */
public interface MediaService {
}
