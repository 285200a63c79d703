package com.meltatra.im.stubs.iim;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.security.cert.X509Certificate;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceListener;
import com.sun.im.service.ConferenceSessionListener;
import com.sun.im.service.InviteMessage;
import com.sun.im.service.Message;
import com.sun.im.service.MessageStatusListener;
import com.sun.im.service.NewsChannelListener;
import com.sun.im.service.NotificationSessionListener;
import com.sun.im.service.PresenceHelper;
import com.sun.im.service.PresenceInfoListener;
import com.sun.im.service.PresenceTuple;
import com.sun.im.service.SecureSessionListener;

/**
 * Every listener a program gives the iIM client, writing what it is told as lines
 * ("message FROM TEXT", "receipt TO STATUS", "reply TEXT", "presence STATUS NOTE",
 * "invite ROOM TEXT", "added TEXT" (conference or news), "event XML", "removed ID", "error TEXT").
 */
class Events implements NotificationSessionListener, ConferenceSessionListener, SecureSessionListener,
        PresenceInfoListener, MessageStatusListener, ConferenceListener, NewsChannelListener {

    final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
    volatile Message message;
    volatile Conference invitedTo;
    volatile boolean trust = true;

    /** Waits up to 10 s for the next line starting with prefix, dropping the others. */
    String expect(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        for (String l; (l = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
            if (l.startsWith(prefix)) return l;
        }
        assertNotNull(null, "no " + prefix);
        return null;
    }

    static String text(Message m) {
        try {
            return m.getContent();
        } catch (CollaborationException e) {
            return e.toString();
        }
    }

    public void onMessage(Message m) {
        message = m;
        lines.add("message " + m.getOriginator() + " " + text(m));
    }

    public boolean onReceipt(String to, int status) {
        lines.add("receipt " + to + " " + status);
        return true;
    }

    public void onReply(Message m) {
        lines.add("reply " + text(m));
    }

    public void onPresenceInfo(String xml) {
        try {
            PresenceTuple t = (PresenceTuple) new PresenceHelper(xml).getTuples().iterator().next();
            lines.add("presence " + t.getStatus() + " " + t.getNote());
        } catch (Exception e) {
            lines.add("error " + e);
        }
    }

    public void onInvite(Conference c, InviteMessage m) {
        invitedTo = c;
        lines.add("invite " + c.getDestination() + " " + text(m));
    }

    public boolean onX509Certificate(X509Certificate[] chain) {
        lines.add("certificate " + chain[0].getSubjectX500Principal().getName());
        return trust;
    }

    public void onMessageAdded(Message m) {
        lines.add("added " + text(m));
    }

    public void onEvent(String xml) {
        lines.add("event " + xml);
    }

    public void onMessageRemoved(String id) {
        lines.add("removed " + id);
    }

    public void onError(CollaborationException e) {
        lines.add("error " + e.getMessage());
    }

    /**
     * The moderated-message callbacks have empty bodies here, so they queue no line and expect()
     * cannot wait for them.
     */
    public void onModeratedMessageAdded(Message m) {
    }

    public void onModeratedMessageStatus(Message m, int status, String reason) {
    }

    public void onMessageModified(String id, Message m) {
    }
}
