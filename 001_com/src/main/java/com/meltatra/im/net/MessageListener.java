package com.meltatra.im.net;

import java.util.EventListener;

/**
 * Receives the messages added to and deleted from a connection's destination.
 */
public interface MessageListener extends EventListener {

    /**
     * Called for each message added to the watched destination.
     */
    void messageAdded(MessageEvent e);

    void messageDeleted(MessageEvent e);
}
