package com.sun.im.service;

import java.io.InputStream;

/**
 * Read view of one part of a message.
 */
public interface ReadOnlyMessagePart {

    String getContent() throws CollaborationException;

    /**
     * Returns the content in the given representation (a MIME type such as "text/html"), or
     * null when the part has none.
     */
    String getContent(String type) throws CollaborationException;

    /**
     * The content as bytes in the given character encoding.
     */
    byte[] getBytes(String encoding) throws CollaborationException;

    String getContentType();

    String getContentName();

    String getContentID();

    String getContentEncoding();

    /**
     * The size of the part's content.
     */
    int getSize();

    /**
     * A stream over the part's content.
     */
    InputStream getInputStream() throws CollaborationException;
}
