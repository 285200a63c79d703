package com.meltatra.im.server;

import com.sun.im.provider.ByteStreamBlock;

import org.jabberstudio.jso.Packet;

/**
 * One data block of an in-band bytestream: the decoded bytes and the message that carried them.
 */
public class XMPPByteStreamBlock implements ByteStreamBlock {

    private Packet _packet;
    private byte[] _bytes;

    public XMPPByteStreamBlock(Packet packet, byte[] bytes) {
        _packet = packet;
        // The array is kept as given, not copied, and getBytes hands out that same array.
        _bytes = bytes;
    }

    public byte[] getBytes() {
        return _bytes;
    }

    public Packet getPacket() {
        return _packet;
    }
}
