/*
 * Serves as every listener the collaboration library calls back, turning each callback into one
 * line on a blocking queue so a test thread can wait for events in order with expect. A few
 * callbacks also keep the last message or conference received, for later replies, status and
 * joins. login clears the factory's system property and connects to the shared TestServer with
 * this object as the session listener. TLS is always requested, clear text is refused, and any
 * certificate chain is accepted.
 */
package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionFactory;
import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceListener;
import com.sun.im.service.ConferenceSessionListener;
import com.sun.im.service.InviteMessage;
import com.sun.im.service.Message;
import com.sun.im.service.MessageStatusListener;
import com.sun.im.service.NewsChannelListener;
import com.sun.im.service.NotificationSessionListener;
import com.sun.im.service.Presence;
import com.sun.im.service.PresenceHelper;
import com.sun.im.service.PresenceServiceListener;
import com.sun.im.service.PresenceTuple;
import com.sun.im.service.SecureRegistrationListener;
import com.sun.im.service.SecureSessionListener;
import com.sun.im.service.SecurityListener;

/**
 * Logs users in through CollaborationSessionFactory (the XMPP provider, STARTTLS on) and is every
 * listener a program gives the library, writing what it is told as lines ("message FROM TEXT",
 * "receipt TO STATUS", "presence FROM STATUS NOTE", "subscribe FROM", "subscribed FROM",
 * "invite ROOM TEXT", "added TEXT", "event TEXT", "error TEXT", "registered", "updated",
 * "failed CONDITION").
 */
class Collab implements NotificationSessionListener, ConferenceSessionListener, SecureSessionListener,
        SecurityListener, PresenceServiceListener, MessageStatusListener, ConferenceListener, NewsChannelListener,
        SecureRegistrationListener {

    /**
     * Callback threads add lines while the test thread polls; LinkedBlockingQueue handles that
     * hand-off between threads.
     */
    final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
    /**
     * Last message seen by onMessage, volatile so the test thread sees the callback thread's
     * write; tests read its headers and parts or send status and replies through it.
     */
    volatile Message message;
    /**
     * Conference from the latest invitation, which the invitee joins and later leaves.
     */
    volatile Conference invitedTo;
    /** The user name and password a registration fills in. */
    String user, password;

    /** Logs user in with the password NAME-pw. */
    static CollaborationSession login(String user, Collab l) throws Exception {
        // E.g. user alice gets the password alice-pw.
        return login(user, user + "-pw", l);
    }

    static CollaborationSession login(String user, String password, Collab l) throws Exception {
        TestServer.start();
        // Cleared before each login so no provider class set in this property earlier in the JVM
        // carries over to this session.
        System.clearProperty("com.sun.im.service.CollaborationSessionFactory");
        return new CollaborationSessionFactory().getSession("127.0.0.1:" + TestServer.port, user, password, l);
    }

    /** Waits up to 10 s for the next line starting with prefix, dropping the others. */
    String expect(String prefix) throws InterruptedException {
        // The deadline is fixed once, so discarded lines do not extend the wait; poll gets only
        // the time left and returns null when it runs out.
        long end = System.currentTimeMillis() + 10000;
        for (String l; (l = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
            if (l.startsWith(prefix)) return l;
        }
        // assertNotNull(null, ...) always fails, so the AssertionError names the missing prefix;
        // the return below is never reached.
        assertNotNull(null, "no " + prefix);
        return null;
    }

    /**
     * A CollaborationException from getContent becomes the line's text instead of leaving the
     * callback.
     */
    static String text(Message m) {
        try {
            return m.getContent();
        } catch (CollaborationException e) {
            return e.toString();
        }
    }

    /**
     * Cuts the entity attribute out of the presence's text: start is just past entity=" (8
     * characters), end is the next quote; for entity="carol@localhost" this gives carol@localhost.
     */
    static String entity(Presence p) {
        String s = p.toString();
        int start = s.indexOf("entity=\"") + 8;
        return s.substring(start, s.indexOf('"', start));
    }

    /**
     * Builds a presence for uid with one tuple holding the given status and note, the form the
     * tests pass to publish.
     */
    static Presence presence(String uid, String status, String note) {
        Presence p = new Presence(uid);
        PresenceTuple t = new PresenceTuple(uid);
        t.setStatus(status);
        t.addNote(note);
        p.addTuple(t);
        return p;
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

    public void onPresence(Presence p) {
        try {
            // The presence text is parsed again and only the first tuple is reported; a parse
            // failure, or a presence without tuples (next throws), becomes an error line instead.
            PresenceTuple t = (PresenceTuple) new PresenceHelper(p.toString()).getTuples().iterator().next();
            lines.add("presence " + entity(p) + " " + t.getStatus() + " " + t.getNote());
        } catch (Exception e) {
            lines.add("error " + e);
        }
    }

    public void onSubscribeRequest(Presence p) {
        lines.add("subscribe " + entity(p));
    }

    public void onSubscribed(Presence p) {
        lines.add("subscribed " + entity(p));
    }

    public void onUnsubscribe(Presence p) {
        lines.add("unsubscribe " + entity(p));
    }

    public void onUnsubscribed(Presence p) {
        lines.add("unsubscribed " + entity(p));
    }

    public void onInvite(Conference c, InviteMessage m) {
        invitedTo = c;
        lines.add("invite " + c.getDestination() + " " + text(m));
    }

    /**
     * Accepts any chain the server presents, so the test key store's certificate passes.
     */
    public boolean onX509Certificate(X509Certificate[] chain) {
        return true;
    }

    public boolean useTLS() {
        return true;
    }

    /**
     * With useTLS true and this false, a connection that cannot be secured is not continued in
     * clear text.
     */
    public boolean continueInClear() {
        return false;
    }

    public void securityHandshakeComplete() {
        lines.add("secured");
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

    public void onModeratedMessageAdded(Message m) {
    }

    public void onModeratedMessageStatus(Message m, int status, String reason) {
    }

    public void onMessageModified(String id, Message m) {
    }

    /**
     * Fills the registration form from user and password, which a test sets before each register
     * call.
     */
    public boolean fillRegistrationInformation(Map fields, String server) {
        fields.put("username", user);
        fields.put("password", password);
        return true;
    }

    public void redirected(URL url, String server) {
    }

    public void registered(String server) {
        lines.add("registered");
    }

    /**
     * The registration and update failure callbacks write the same failed line, so the line alone
     * does not tell which one failed.
     */
    public void registrationFailed(String condition, String text, String server) {
        lines.add("failed " + condition);
    }

    public void registrationUpdated(String server) {
        lines.add("updated");
    }

    public void registrationUpdateFailed(String condition, String text, String server) {
        lines.add("failed " + condition);
    }

    public void unregistered(String server) {
    }

    public void unregistrationFailed(String condition, String text, String server) {
    }
}
