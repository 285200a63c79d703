package com.meltatra.im.net;

import java.util.EventListener;

/**
 * Receives the status changes of watched users.
 */
public interface UserStatusListener extends EventListener {

    /**
     * Called for each status change of a user being watched.
     */
    void userStatusChange(UserEvent e);
}
