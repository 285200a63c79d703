package com.sun.im.service;

/**
 * The sending side's transfer options; delegates to the library's profile.
 */
public interface SenderStreamingProfile extends Delegation {
}
