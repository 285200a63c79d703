package com.meltatra.im.stubs.iim;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.meltatra.im.client.api.iIMSession;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.Conference;
import com.sun.im.service.InviteMessage;
import com.sun.im.service.Message;
import com.sun.im.service.PersonalStoreEntry;

/** Public and private conferences: joining, talking, privileges, invitations, bookmarks. */
class ConferenceTest {

    static final int READ = 2, WRITE = 4, MANAGE = 16;
    static String host;

    @BeforeAll
    static void start() throws Exception {
        host = StandIn.start();
    }

    static void say(Conference c, String text) throws CollaborationException {
        Message m = c.createMessage();
        m.setContent(text);
        c.addMessage(m);
    }

    static List<String> names(Collection conferences) {
        List<String> l = new ArrayList<>();
        for (Object c : conferences) l.add(((Conference) c).getDestination());
        return l;
    }

    @Test
    void publicConferenceWithPrivileges() throws Exception {
        Events a = new Events(), b = new Events();
        iIMSession alice = StandIn.login(host, "alice", a), bob = StandIn.login(host, "bob", b);
        Conference ca = alice.setupPublicConference("lounge", a, READ);
        assertEquals(MANAGE, ca.getPrivilege());
        assertEquals(READ, ca.getDefaultPrivilege());
        assertTrue(names(bob.listPublicConferences("*")).contains("lounge@localhost"));

        Conference cb = bob.joinPublicConference("lounge", b);
        assertTrue(a.expect("event").contains("destination=\"bob@localhost\" status=\"OPEN\""));
        assertTrue(b.expect("event").contains("destination=\"alice@localhost\" status=\"OPEN\""));
        say(ca, "welcome");
        assertEquals("added welcome", a.expect("added"));
        assertEquals("added welcome", b.expect("added"));
        assertFalse(cb.hasPrivilege(WRITE));
        assertThrows(CollaborationException.class, () -> say(cb, "may I?"));

        ca.setPrivilege("bob", WRITE);
        assertTrue(cb.hasPrivilege(WRITE));
        say(cb, "thanks");
        assertEquals("added thanks", a.expect("added"));
        ca.setProperty("subject", "coffee");
        assertEquals("coffee", bob.getPublicConference("lounge").getProperty("subject"));

        cb.leave();
        assertTrue(a.expect("event").contains("destination=\"bob@localhost\" status=\"CLOSED\""));
        ca.close();
        assertNull(bob.getPublicConference("lounge"));
        assertThrows(CollaborationException.class, () -> bob.joinPublicConference("lounge", b));
        alice.logout();
        bob.logout();
    }

    @Test
    void invitationToAPrivateConference() throws Exception {
        Events a = new Events(), b = new Events();
        iIMSession alice = StandIn.login(host, "alice", a), bob = StandIn.login(host, "bob", b);
        Conference ca = alice.setupConference(a, WRITE);
        assertFalse(ca.isPublic());
        InviteMessage m = ca.createInviteMessage();
        m.addRecipient("bob");
        m.setContent("join us");
        ca.invite(WRITE, m, null);
        assertEquals("invite " + ca.getDestination() + " join us", b.expect("invite"));
        b.invitedTo.join(b);
        a.expect("event");
        say(b.invitedTo, "here");
        assertEquals("added here", a.expect("added"));
        b.invitedTo.leave();
        ca.leave();
        assertNull(alice.getPublicConference(ca.getDestination()));
        alice.logout();
        bob.logout();
    }

    @Test
    void conferenceBookmarks() throws Exception {
        iIMSession alice = StandIn.login(host, "alice", new Events());
        alice.setupPublicConference("books", null, READ);
        PersonalStoreEntry e = alice.getEntry("conference", "books@localhost");
        assertEquals("books", e.getDisplayName());
        e.save();
        e.remove();
        assertEquals(List.of("books@localhost"), names(alice.getEntries("conference")));
        alice.logout();
    }
}
