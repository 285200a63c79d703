package com.sun.im.service;

/**
 * A conference listener that takes participant events as tuples.
 */
public interface ConferenceEventListener extends ConferenceListener {

    /**
     * Takes one event as a tuple, next to the inherited string-form onEvent.
     */
    void onEvent(ConferenceEventTuple event);
}
