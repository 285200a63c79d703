/*
 * Tests the collaboration library's client services against the shared TestServer, each test
 * logging in its own sessions through Collab. The tests cover TLS login and a refused password,
 * messages with headers, receipts and replies, presence subscription and publishing, and a
 * multipart notification stored for an offline user. They also cover a file sent over a content
 * stream, in-band registration, a privacy list that blocks one sender, and a presence access rule
 * that hides presence from one user. Each step waits on a listener's lines; checks that something
 * did not arrive sleep briefly and then search the queued lines.
 */
package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.sun.im.service.AuthenticationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionProvider;
import com.sun.im.service.ContentStreamListener;
import com.sun.im.service.Message;
import com.sun.im.service.MessagePart;
import com.sun.im.service.NotificationService;
import com.sun.im.service.PresenceAccessRule;
import com.sun.im.service.PresenceService;
import com.sun.im.service.PrivacyItem;
import com.sun.im.service.PrivacyList;
import com.sun.im.service.xmpp.XMPPReceiverStreamingProfile;
import com.sun.im.service.xmpp.XMPPSessionProvider;

/** The collaboration library against the server: login, messages with status. */
class CollabSessionTest {

    @Test
    void loginOverTlsAndARefusedPassword() throws Exception {
        Collab l = new Collab();
        CollaborationSession s = Collab.login("alice", l);
        // The secured line comes from securityHandshakeComplete, showing the session went through
        // TLS.
        l.expect("secured");
        assertEquals("alice@localhost", s.getPrincipal().getUID());
        s.logout();
        assertThrows(AuthenticationException.class, () -> Collab.login("alice", "nope", new Collab()));
    }

    @Test
    void messageWithStatusAndReply() throws Exception {
        Collab a = new Collab(), b = new Collab();
        CollaborationSession alice = Collab.login("alice", a);
        CollaborationSession bob = Collab.login("bob", b);
        bob.accessService("notification");
        NotificationService n = alice.getNotificationService();
        // The recipient is a bare user name; bob's line shows the sender as alice@localhost.
        Message m = n.createMessage("bob");
        m.setHeader("subject", "lunch");
        m.setContent("noon?");
        // alice's Collab is passed as status listener, which is how bob's receipt and reply reach
        // her.
        n.sendMessage(m, a);
        assertEquals("message alice@localhost noon?", b.expect("message"));
        assertEquals("lunch", b.message.getHeader("subject"));
        // The receipt line carries bob's JID and the same status number that was sent.
        b.message.sendStatus(2);
        assertEquals("receipt bob@localhost 2", a.expect("receipt"));
        Message r = bob.getNotificationService().createMessage();
        r.setContent("yes");
        b.message.sendReply(r);
        assertEquals("reply yes", a.expect("reply"));
        alice.logout();
        bob.logout();
    }

    @Test
    void presenceSubscribePublishAndFetch() throws Exception {
        Collab a = new Collab(), c = new Collab();
        CollaborationSession alice = Collab.login("alice", a);
        CollaborationSession carol = Collab.login("carol", c);
        PresenceService pa = alice.getPresenceService(), pc = carol.getPresenceService();
        // Each presence service gets its listener before the subscription starts, so the requests
        // and presences below reach a and c.
        pa.initialize(a);
        pc.initialize(c);
        pa.subscribe("carol");
        assertEquals("subscribe alice@localhost", c.expect("subscribe"));
        // After authorizing, alice hears subscribed and then carol's current presence, OPEN with
        // no note, which prints as null.
        pc.authorize("alice@localhost");
        assertEquals("subscribed carol@localhost", a.expect("subscribed"));
        assertEquals("presence carol@localhost OPEN null", a.expect("presence carol"));
        pc.publish(Collab.presence("carol@localhost", "AWAY", "out"));
        assertEquals("presence carol@localhost AWAY out", a.expect("presence carol"));
        // fetchPresence returns the current state, which now holds the AWAY status published
        // above.
        assertTrue(pa.fetchPresence("carol").toString().contains("<basic>AWAY</basic>"));
        carol.logout();
        // carol's logout reaches alice as a CLOSED presence.
        assertEquals("presence carol@localhost CLOSED null", a.expect("presence carol"));
        alice.logout();
    }

    /** A notification with a calendar part to an offline user reaches its listener at login. */
    @Test
    void notificationWaitsForTheNextLogin() throws Exception {
        // carol has no session here when the message is sent, so the server holds it until her
        // login below.
        CollaborationSession alice = Collab.login("alice", new Collab());
        NotificationService n = alice.getNotificationService();
        Message m = n.createMessage("carol@localhost");
        m.setContent("meeting at 3");
        MessagePart p = m.newPart();
        // Part 0 is the message text; the calendar part added here is index 1, the part read back
        // below.
        p.setContent("BEGIN:VCALENDAR\nEND:VCALENDAR", "text/calendar");
        m.addPart(p);
        n.sendMessage(m, null);
        alice.logout();

        Collab c = new Collab();
        CollaborationSession carol = Collab.login("carol", c);
        carol.accessService("notification");
        assertEquals("message alice@localhost meeting at 3", c.expect("message"));
        MessagePart[] parts = c.message.getParts();
        assertEquals("text/calendar", parts[1].getContentType());
        assertEquals("BEGIN:VCALENDAR\nEND:VCALENDAR", parts[1].getContent());
        carol.logout();
    }

    /** A file offered on a content stream is accepted and arrives whole; both ends hear it close. */
    @Test
    void fileSentOnAContentStream() throws Exception {
        Collab a = new Collab();
        CollaborationSession alice = Collab.login("alice", a);
        CollaborationSession bob = Collab.login("bob", new Collab());
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // Two normal closes are awaited, one from each end, both reported to the same listener.
        CountDownLatch done = new CountDownLatch(2);
        ContentStreamListener closed = new ContentStreamListener() {
            public void started() {
            }

            public void closed(int reason, String text) {
                if (reason == 0) done.countDown();
            }
        };
        // bob's handler accepts every offer with the first method offered and writes the received
        // bytes into got.
        bob.getStreamingService().initialize((sender, profile, stream) -> {
            try {
                assertEquals("alice@localhost", sender);
                ((XMPPReceiverStreamingProfile) profile).setOutputStream(got);
                stream.accept(stream.getSupportedMethods()[0], profile, closed);
            } catch (Exception e) {
                fail(e);
            }
        });
        // alice learns bob's address from a presence he sends her
        alice.getPresenceService().initialize(a);
        bob.getPresenceService().publish(Collab.presence("bob@localhost", "OPEN", "here"), "alice@localhost");
        a.expect("presence bob@localhost OPEN");

        // The bytes repeat 0..255 because the cast wraps (data[256] is 0 again), so lost or
        // misordered chunks change the content.
        byte[] data = new byte[10000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        // The supplier hands the library a sender profile with file name, length, description and
        // an input stream over data.
        alice.getStreamingService().open("bob", null, () -> new org.netbeans.lib.collab.xmpp.XMPPSenderStreamingProfile(
                "data.bin", data.length, "test data", new ByteArrayInputStream(data)), closed);
        // Up to 20 s for both ends to report a normal close before the bytes are compared.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertArrayEquals(data, got.toByteArray());
        alice.logout();
        bob.logout();
    }

    /** A new account made in-band logs in; a taken name is refused. */
    @Test
    void registration() throws Exception {
        TestServer.start();
        Collab r = new Collab();
        r.user = "dave";
        r.password = "dave-pw";
        CollaborationSessionProvider p = new XMPPSessionProvider();
        // register fills the form through fillRegistrationInformation with r.user and r.password.
        p.register("127.0.0.1:" + TestServer.port, r);
        assertEquals("registered", r.expect("registered"));
        // The new account logs in at once with the password it was registered with.
        Collab.login("dave", r).logout();
        r.user = "alice";
        p.register("127.0.0.1:" + TestServer.port, r);
        // The same listener with the name switched to an existing user; the failure line names the
        // conflict condition.
        assertEquals("failed conflict", r.expect("failed"));
    }

    /** An active privacy list that denies bob's messages keeps them from carol, not alice's. */
    @Test
    void privacyListBlocksMessages() throws Exception {
        Collab c = new Collab();
        CollaborationSession carol = Collab.login("carol", c);
        carol.accessService("notification");
        PrivacyList quiet = carol.createPrivacyList("quiet");
        // The item targets bob@localhost; its access value 1 is read back unchanged below.
        PrivacyItem no = quiet.createPrivacyItem("jid", 1);
        no.setSubject("bob@localhost");
        no.setResource(1);
        quiet.addPrivacyItem(no);
        carol.addPrivacyList(quiet);
        carol.setActivePrivacyListName("quiet");
        assertEquals("quiet", carol.getActivePrivacyListName());
        PrivacyItem read = (PrivacyItem) carol.getPrivacyList("quiet").getPrivacyItems().iterator().next();
        assertEquals("bob@localhost", read.getSubject());
        assertEquals(1, read.getAccess());

        // bob sends first, then alice; alice's message arriving without any line from bob shows
        // the block.
        for (String from : new String[] {"bob", "alice"}) {
            CollaborationSession s = Collab.login(from, new Collab());
            Message m = s.getNotificationService().createMessage("carol");
            m.setContent("hi from " + from);
            s.getNotificationService().sendMessage(m, null);
            s.logout();
        }
        assertEquals("message alice@localhost hi from alice", c.expect("message"));
        // Had bob's message come before alice's, expect would have returned it and the
        // assertEquals failed; the pause and scan catch one arriving later.
        Thread.sleep(300);
        assertFalse(c.lines.toString().contains("bob"));
        // The list is deactivated and then removed, leaving carol with no active list for later
        // tests on the shared server.
        carol.setActivePrivacyListName(null);
        carol.removePrivacyList("quiet");
        carol.logout();
    }

    /** A presence access rule that grants all but bob keeps carol's presence from bob, not from alice; it reads back so. */
    @Test
    void presenceAccessRuleHidesFromTheExceptedUser() throws Exception {
        Collab a = new Collab(), b = new Collab(), c = new Collab();
        CollaborationSession carol = Collab.login("carol", c), alice = Collab.login("alice", a), bob = Collab.login("bob", b);
        PresenceService pc = carol.getPresenceService();
        pc.initialize(c);
        for (CollaborationSession s : new CollaborationSession[] {alice, bob}) {
            // Each subscriber's own listener, chosen by session identity.
            Collab l = s == alice ? a : b;
            s.getPresenceService().initialize(l);
            s.getPresenceService().subscribe("carol");
            // The line is "subscribe " (10 characters) followed by the JID, so substring(10)
            // authorizes exactly the requester.
            pc.authorize(c.expect("subscribe").substring(10));
            l.expect("presence carol@localhost OPEN");
        }
        // the rule is kept in the active privacy list
        PrivacyList seen = carol.createPrivacyList("seen");
        // The item names nobody@localhost, a user not logged in here, so the list itself blocks
        // none of the test's users.
        PrivacyItem none = seen.createPrivacyItem("jid", 1);
        none.setSubject("nobody@localhost");
        none.setResource(1);
        seen.addPrivacyItem(none);
        carol.addPrivacyList(seen);
        carol.setActivePrivacyListName("seen");
        // The first access rule read from the active list grants before bob is excepted.
        PresenceAccessRule r = (PresenceAccessRule) pc.getAccessRules(null).iterator().next();
        assertTrue(r.grant());
        r.addExceptPrincipal("bob");
        // The excepted principal is saved before carol publishes, so the publish below is filtered
        // by it.
        pc.saveAccessRules();
        pc.publish(Collab.presence("carol@localhost", "AWAY", "hidden"));
        a.expect("presence carol@localhost AWAY");
        // alice sees the AWAY presence; a short wait then lets any copy reach bob before his lines
        // are searched.
        Thread.sleep(300);
        assertFalse(b.lines.toString().contains("AWAY"));

        // A fresh read through carol's presence service returns the saved rule, with the exception
        // stored as bob's bare JID.
        PresenceAccessRule stored = (PresenceAccessRule) carol.getPresenceService().getAccessRules(null).iterator().next();
        assertTrue(stored.grant());
        assertEquals("bob@localhost", ((CollaborationPrincipal) stored.getExceptPrincipals().iterator().next()).getUID());
        carol.setActivePrivacyListName(null);
        carol.removePrivacyList("seen");
        // Unsubscribing drops the subscriptions this test added before alice and bob log out.
        for (CollaborationSession s : new CollaborationSession[] {alice, bob}) {
            s.getPresenceService().unsubscribe("carol");
            s.logout();
        }
        carol.logout();
    }
}
