package com.sun.im.provider;

/**
 * Sees the byte streams passing through the server. Loaded by class name.
 */
public abstract class ByteStreamFilter {

    /**
     * Only this call names the two ends; later calls carry just the stream.
     */
    public abstract void openStream(String from, String to, ByteStream stream);

    public abstract void processData(ByteStream stream, ByteStreamBlock block);

    public abstract void closeStream(ByteStream stream);
}
