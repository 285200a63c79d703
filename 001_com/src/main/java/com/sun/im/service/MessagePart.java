package com.sun.im.service;

import java.io.InputStream;

/**
 * A writable message part.
 */
public interface MessagePart extends ReadOnlyMessagePart {

    void setContent(String content) throws CollaborationException;

    /**
     * Sets the content in the given representation (a MIME type).
     */
    void setContent(String content, String type) throws CollaborationException;

    /**
     * The encoding names how the bytes are encoded, not the MIME type set by setContentType.
     */
    void setContent(byte[] content, String encoding) throws CollaborationException;

    /**
     * The same as the byte form, but the content is read from a stream.
     */
    void setContent(InputStream content, String encoding) throws CollaborationException;

    void setContentType(String type) throws CollaborationException;

    void setContentName(String name) throws CollaborationException;

    void clearContent() throws CollaborationException;
}
