package com.meltatra.im.server;

/**
 * Told when a message is added to or deleted from a Storage.
 */
public interface StorageListener extends java.util.EventListener {

    public void messageAdded(StorageEvent e);

    /**
     * e.getMessage() is the message removed, and e.getSource() is the Storage it was removed from.
     */
    public void messageDeleted(StorageEvent e);
}
