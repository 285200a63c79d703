package com.meltatra.im.stubs.iim;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.meltatra.im.client.api.iIMSession;
import com.sun.im.service.Presence;
import com.sun.im.service.PresenceAccessRule;
import com.sun.im.service.PresenceTuple;

/** Publishing, fetching and watching presence, and the rule of who may see it. */
class PresenceTest {

    static String host;

    @BeforeAll
    static void start() throws Exception {
        host = StandIn.start();
    }

    static String presence(String uid, String status, String note) {
        Presence p = new Presence(uid);
        PresenceTuple t = new PresenceTuple(uid);
        t.setStatus(status);
        t.addNote(note);
        p.addTuple(t);
        return p.toString();
    }

    @Test
    void publishedStatusReachesWatcherAndFetch() throws Exception {
        Events a = new Events(), b = new Events();
        iIMSession alice = StandIn.login(host, "alice", a), bob = StandIn.login(host, "bob", b);
        bob.subscribe(new String[] {"alice", "carol"}, b);
        // the two answers reach the listener in either order
        String two = b.expect("presence").split(" ")[1] + " " + b.expect("presence").split(" ")[1];
        assertTrue(two.equals("OPEN CLOSED") || two.equals("CLOSED OPEN"), two);
        alice.publish(presence("alice", "AWAY", "at lunch"));
        assertEquals("presence AWAY at lunch", b.expect("presence"));
        assertTrue(bob.fetch("alice").contains("<basic>AWAY</basic>"));
        bob.unsubscribe("alice");
        alice.publish(presence("alice", "IDLE", "gone"));
        assertTrue(bob.fetch("alice").contains("<basic>IDLE</basic>"));
        assertFalse(b.lines.toString().contains("IDLE"));
        alice.logout();
        bob.logout();
    }

    @Test
    void accessRuleHidesPresenceFromTheExceptedUser() throws Exception {
        iIMSession carol = StandIn.login(host, "carol", new Events());
        PresenceAccessRule r = (PresenceAccessRule) carol.getAccessRules(null).iterator().next();
        assertTrue(r.grant());
        r.addExceptPrincipal("bob");
        carol.saveAccessRules();

        Events b = new Events();
        iIMSession alice = StandIn.login(host, "alice", new Events()), bob = StandIn.login(host, "bob", b);
        assertTrue(alice.fetch("carol").contains("<basic>OPEN</basic>"));
        assertTrue(bob.fetch("carol").contains("<basic>CLOSED</basic>"));
        bob.subscribe("carol", b);
        b.expect("presence CLOSED");
        carol.publish(presence("carol", "AWAY", "meeting"));
        assertTrue(alice.fetch("carol").contains("<basic>AWAY</basic>"));
        bob.fetch("alice"); // a round trip on bob's connection: a push to bob would have come first
        assertFalse(b.lines.toString().contains("AWAY"));

        iIMSession again = StandIn.login(host, "carol", new Events());
        PresenceAccessRule stored = (PresenceAccessRule) again.getAccessRules(null).iterator().next();
        assertEquals("bob@localhost", ((com.sun.im.service.CollaborationPrincipal) stored.getExceptPrincipals().iterator().next()).getUID());
        for (iIMSession s : new iIMSession[] {carol, alice, bob, again}) s.logout();
    }
}
