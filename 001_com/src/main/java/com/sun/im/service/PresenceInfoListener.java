package com.sun.im.service;

/**
 * Receives presence documents (see Presence.toString()).
 */
public interface PresenceInfoListener {

    /**
     * The text can be read with PresenceHelper.
     */
    void onPresenceInfo(String presenceInfo);
}
