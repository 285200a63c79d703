package com.meltatra.im.server;

import java.net.Socket;

/**
 * A channel wrapper that knows the socket under it, so that a session can record it.
 */
public interface SocketBound {
    /**
     * An implementation may return null when no socket is under it, as SecureByteChannelImpl does
     * over a channel that is not a SocketChannel.
     */
    public Socket socket();
}
