package com.sun.im.service.xmpp;

import com.sun.im.service.Message;
import com.sun.im.service.NotificationSessionListener;

/**
 * This class is a Runnable which can be invoked in a new thread
 * to notify a NotificationSessionListener of a new message.
 */

public class NewMessageNotifier implements Runnable {
    /**
     * Both fields are set once by the constructor; run() reads them on whatever thread executes
     * it.
     */
    Message   m;
    NotificationSessionListener l;

    /**
     * Constructor
     *
     * @param m  The message to send to the listener
     * @param l  The listener to send the message to
     */

    public NewMessageNotifier(Message m, NotificationSessionListener l) {
        this.m = m;
		this.l = l;
    }

    /**
     * Implements run() in Runnable
     */

    public void run() {
        // A null listener makes run() a no-op. The message is passed on unchanged, even if null.
        if (l != null) {
            l.onMessage(m);
        }
    }
}
