package com.meltatra.im.net;

import java.util.EventListener;

/**
 * Receives the delivery status of sent messages.
 */
public interface MsgStatusListener extends EventListener {

    /**
     * Called when the delivery status of a sent message changes.
     */
    void msgStatusChange(MessageStatusEvent e);
}
