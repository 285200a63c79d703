package com.sun.im.service;

/**
 * One participant event of a conference: who, and their new status.
 */
public class ConferenceEventTuple {

    public String destination;

    /**
     * May be null, and ConferenceEventHelper then writes no status attribute.
     */
    public String status;

    public ConferenceEventTuple(String destination) {
        this.destination = destination;
    }
}
