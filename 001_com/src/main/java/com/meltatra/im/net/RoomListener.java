package com.meltatra.im.net;

/**
 * Room connection listener: messages plus members joining and leaving.
 */
public interface RoomListener extends MessageListener {

    /**
     * Called when a member joins or leaves, alongside the inherited message callbacks.
     */
    void roomUserStatusChange(RoomUserEvent e);
}
