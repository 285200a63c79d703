package com.meltatra.im.net;

import java.util.EventListener;

/**
 * Told when the connection to the server is lost and when the server announces an update.
 */
public interface ConnectionStatusListener extends EventListener {

    /**
     * Fired when the connection to the server is lost.
     */
    void connectionLost(ConnectionEvent e);

    void updateAvailable(ConnectionEvent e);
}
