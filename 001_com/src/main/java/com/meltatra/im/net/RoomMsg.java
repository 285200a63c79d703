package com.meltatra.im.net;

/**
 * Message addressed to rooms. ConnectionFactory.addMsg delivers it to the local room connection
 * before sending it, so the server does not echo it to its sender.
 */
public class RoomMsg extends Message {
    /**
     * Fixed serial version keeps room messages readable across recompiles.
     */
    static final long serialVersionUID = 7390125526710833524L;
}
