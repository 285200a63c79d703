package com.meltatra.im.server;

import com.meltatra.im.net.Message;

import java.util.EventObject;

/**
 * A message added to or deleted from a Storage, which is the source.
 */
public class StorageEvent extends EventObject {

    /**
     * The message added or deleted; getSource gives the Storage.
     */
    private Message _message;

    public StorageEvent(Storage source, Message m) {
        super(source);
        _message = m;
    }

    public Message getMessage() {
        return _message;
    }
}
