package com.meltatra.im.client.api;

import com.sun.im.service.ConferenceSessionListener;

/**
 * Runnable that hands a conference invitation to the session listener off the network thread.
 */
class InviteNotifier implements Runnable {

    iIMConference c;
    iIMMessage m;
    ConferenceSessionListener l;

    InviteNotifier(iIMConference c, iIMMessage m, ConferenceSessionListener l) {
        this.c = c;
        this.m = m;
        this.l = l;
    }

    /**
     * Runs on whichever thread it is handed to, passing the conference and message captured at
     * construction.
     */
    public void run() {
        l.onInvite(c, m);
    }
}
