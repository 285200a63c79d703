package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Roster add and remove with a presence subscription, and the presence broadcast it allows. */
class RosterTest {

    @BeforeAll
    static void server() throws Exception {
        TestServer.start();
    }

    @Test
    void subscribeBroadcastAndRemove() throws Exception {
        try (XmppClient alice = XmppClient.login("alice", "alice-pw");
             XmppClient bob = XmppClient.login("bob", "bob-pw")) {
            alice.send("<presence/>");
            bob.send("<presence/>");
            alice.send("<iq type='set' id='r1'><query xmlns='jabber:iq:roster'><item jid='bob@localhost' name='Bob'/></query></iq>");
            alice.expect("<iq[^>]*id=.r1.[^>]*/>");
            alice.send("<presence to='bob@localhost' type='subscribe'/>");
            bob.expect("<presence[^>]*type=.subscribe.[^>]*/>");
            bob.send("<presence to='alice@localhost' type='subscribed'/>");
            bob.expect("<item jid=.alice@localhost. subscription=.from./>");
            alice.expect("<presence[^>]*from=.bob@localhost/test.[^>]*/>");
            alice.send("<iq type='get' id='r2'><query xmlns='jabber:iq:roster'/></iq>");
            assertTrue(alice.expect("<iq[^>]*id=.r2.*?</iq>").contains("<item jid=\"bob@localhost\" name=\"Bob\" subscription=\"to\"/>"));

            bob.send("<presence><show>away</show></presence>");
            alice.expect("<presence[^>]*from=.bob@localhost/test.[^>]*><show>away</show>");

            alice.send("<iq type='set' id='r3'><query xmlns='jabber:iq:roster'><item jid='bob@localhost' subscription='remove'/></query></iq>");
            alice.expect("<iq[^>]*id=.r3.[^>]*type=.result.[^>]*/>");
            bob.expect("<item jid=.alice@localhost. subscription=.none./>");
            bob.send("<presence><show>dnd</show></presence>");
            alice.expectNone("<show>dnd</show>", 1000);
        }
    }
}
