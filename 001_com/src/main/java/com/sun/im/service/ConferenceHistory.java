package com.sun.im.service;

/**
 * The room history asked for on join; delegates to the library's ConferenceHistory.
 */
public interface ConferenceHistory extends Delegation {
}
