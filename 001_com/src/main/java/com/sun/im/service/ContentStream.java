/*
 * Lets a receiver accept an offered stream using one of getSupportedMethods, reject it with a
 * reason, or abort it, and read the bytes moved so far.
 */
package com.sun.im.service;

/**
 * An offered or open content stream.
 */
public interface ContentStream {

    void accept(String method, ReceiverStreamingProfile profile, ContentStreamListener listener)
            throws CollaborationException;

    void reject(String reason) throws CollaborationException;

    void abort() throws CollaborationException;

    String[] getSupportedMethods();

    long getTransferredBytes();
}
