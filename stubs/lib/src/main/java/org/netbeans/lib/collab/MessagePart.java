// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

/**
 * One part of a message.
 */
public interface MessagePart {

    /** Sets the content with its MIME type. */
    void setContent(String content, String mimeType) throws CollaborationException;
}
