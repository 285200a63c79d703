package com.sun.im.provider;

/**
 * A byte stream passing through the server (for example an in-band file transfer).
 */
public interface ByteStream {

    /**
     * The stream's identifier; the filter callbacks receive the stream itself.
     */
    public String getID();
}
