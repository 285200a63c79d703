package com.sun.im.provider;

/**
 * One block of data of a ByteStream.
 */
public interface ByteStreamBlock {

    /**
     * The block's data, handed to a filter through processData.
     */
    public byte[] getBytes();
}
