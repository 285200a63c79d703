package com.sun.im.service;

/**
 * An access rule on the user's presence.
 */
public interface PresenceAccessRule extends AccessRule {

    /**
     * The presence operation this rule applies to.
     */
    int getOperation();
}
