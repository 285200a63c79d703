/*
 * Runs two users through presence and messaging against a live server. Each User listener prints
 * what it hears and releases a latch on its first subscription, its first AWAY presence and its
 * first message. main sets up both presence services, subscribes each user to the other, has the
 * second user publish AWAY, then has the first user send a message. It waits on the latches with
 * timeouts, and the exit code is 0 only if both the presence and the message arrived.
 */
package com.meltatra.im.client.example;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionFactory;
import com.sun.im.service.Message;
import com.sun.im.service.NotificationService;
import com.sun.im.service.NotificationSessionListener;
import com.sun.im.service.Presence;
import com.sun.im.service.PresenceHelper;
import com.sun.im.service.PresenceService;
import com.sun.im.service.PresenceServiceListener;
import com.sun.im.service.PresenceTuple;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Example of the collaboration API: logs two users into a running server through
 * CollaborationSessionFactory (the XMPP provider unless the system property
 * com.sun.im.service.CollaborationSessionFactory names another), has them subscribe to each
 * other's presence, publish their presence and send a message, and logs them out.
 * <pre>
 * java com.meltatra.im.client.example.PresenceAndMessage host:port user1 password1 user2 password2
 * </pre>
 */
public class PresenceAndMessage {

    /**
     * Prints what a user hears and grants every subscription request.
     */
    static class User implements NotificationSessionListener, PresenceServiceListener {
        final String name;
        /**
         * Each latch starts at 1, so the first matching event releases it and later events change
         * nothing.
         */
        final CountDownLatch subscribed = new CountDownLatch(1);
        final CountDownLatch presence = new CountDownLatch(1);
        final CountDownLatch message = new CountDownLatch(1);
        /**
         * main sets this before initialize, so onSubscribeRequest can already authorize.
         */
        PresenceService presenceService;

        User(String name) {
            this.name = name;
        }

        public void onError(CollaborationException e) {
            System.out.println(name + ": session error " + e);
        }

        public void onMessage(Message m) {
            try {
                System.out.println(name + ": message from " + m.getOriginator() + ", subject \""
                        + m.getHeader("subject") + "\": " + m.getContent());
            } catch (CollaborationException e) {
                System.out.println(name + ": unreadable message " + e);
            }
            // The latch is released even when the content is unreadable, so main checks delivery,
            // not readability.
            message.countDown();
        }

        public void onPresence(Presence p) {
            try {
                PresenceTuple t = (PresenceTuple) new PresenceHelper(p.toString()).getTuples().iterator().next();
                System.out.println(name + ": presence " + t.getStatus() + " (" + t.getNote() + ")");
                // Only AWAY counts, since that is what the second user publishes. Putting the
                // constant first also handles a null status.
                if ("AWAY".equals(t.getStatus())) {
                    presence.countDown();
                }
            } catch (Exception e) {
                System.out.println(name + ": unreadable presence " + p);
            }
        }

        public void onSubscribeRequest(Presence p) {
            try {
                System.out.println(name + ": subscription request from " + entity(p) + ", granted");
                // Every request is granted without any check.
                presenceService.authorize(entity(p));
            } catch (Exception e) {
                System.out.println(name + ": cannot grant " + e);
            }
        }

        public void onSubscribed(Presence p) {
            System.out.println(name + ": subscribed to " + entity(p));
            subscribed.countDown();
        }

        public void onUnsubscribe(Presence p) {
        }

        public void onUnsubscribed(Presence p) {
        }
    }

    /**
     * Returns the entity of a presence document.
     */
    static String entity(Presence p) {
        String s = p.toString();
        // The +8 skips the 8 characters of entity=" itself. For entity="bob@host" the substring up
        // to the next quote gives "bob@host".
        int start = s.indexOf("entity=\"") + 8;
        return s.substring(start, s.indexOf('"', start));
    }

    static Presence presence(String uid, String status, String note) {
        Presence p = new Presence(uid);
        PresenceTuple t = new PresenceTuple(uid);
        t.setStatus(status);
        t.addNote(note);
        p.addTuple(t);
        return p;
    }

    public static void main(String[] args) throws Exception {
        // Exactly five arguments are required; anything else exits with code 2.
        if (args.length != 5) {
            System.out.println("Usage: PresenceAndMessage host:port user1 password1 user2 password2");
            System.exit(2);
        }
        CollaborationSessionFactory factory = new CollaborationSessionFactory();
        User u1 = new User(args[1]);
        User u2 = new User(args[3]);
        CollaborationSession s1 = factory.getSession(args[0], args[1], args[2], u1);
        CollaborationSession s2 = factory.getSession(args[0], args[3], args[4], u2);
        // Later addressing uses the UIDs the sessions report, not the names that were typed.
        String uid1 = s1.getPrincipal().getUID();
        String uid2 = s2.getPrincipal().getUID();
        System.out.println("logged in: " + uid1 + ", " + uid2);

        // presence: each listens, grants requests and asks to see the other
        u1.presenceService = s1.getPresenceService();
        u2.presenceService = s2.getPresenceService();
        // Both listeners are installed before any subscribe, so requests and answers have a
        // listener to reach.
        u1.presenceService.initialize(u1);
        u2.presenceService.initialize(u2);
        // messages reach the session listener through the notification session
        s2.accessService("notification");
        u1.presenceService.subscribe(uid2);
        u2.presenceService.subscribe(uid1);
        // (users subscribed to each other already are not told again)
        u1.subscribed.await(5, TimeUnit.SECONDS);
        u2.subscribed.await(5, TimeUnit.SECONDS);

        u2.presenceService.publish(presence(uid2, "AWAY", "out for lunch"));
        // ok starts from the AWAY wait. The fetch below is printed whatever that wait returned.
        boolean ok = u1.presence.await(10, TimeUnit.SECONDS);
        System.out.println(args[1] + " fetches the presence of " + uid2 + ": "
                + u1.presenceService.fetchPresence(uid2));

        NotificationService n1 = s1.getNotificationService();
        Message m = n1.createMessage(uid2);
        m.setHeader("subject", "hello");
        m.setContent("Hello from " + uid1);
        // With a null status listener, no receipts or replies are reported.
        n1.sendMessage(m, null);
        // &= makes ok true only if both the presence and the message arrived in time.
        ok &= u2.message.await(10, TimeUnit.SECONDS);

        s1.logout();
        s2.logout();
        // The factory is closed only after both sessions have logged out.
        factory.close();
        System.out.println(ok ? "done" : "timed out");
        System.exit(ok ? 0 : 1);
    }
}
