/*
 * Checks message delivery on the shared server: a chat from alice reaches bob while both are
 * online. For carol, who is offline, a normal message is stored and delivered at her next login
 * while a chat message is dropped. Each test waits for an iq:time reply so it knows the server has
 * handled the stanzas sent before it.
 */
package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Messages between two users, and to a user who is offline. */
class MessageTest {

    @BeforeAll
    static void server() throws Exception {
        TestServer.start();
    }

    @Test
    void chatReachesTheOtherUser() throws Exception {
        try (XmppClient alice = XmppClient.login("alice", "alice-pw");
             XmppClient bob = XmppClient.login("bob", "bob-pw")) {
            // Bob makes himself available, and waiting for the time reply ensures his presence is
            // handled before alice sends.
            bob.send("<presence/><iq type='get' id='m0' to='localhost'><query xmlns='jabber:iq:time'/></iq>");
            bob.expect("<iq[^>]*id=.m0.*?</iq>");
            alice.send("<message to='bob@localhost' type='chat'><body>hello bob</body></message>");
            assertTrue(bob.expect("<message.*?</message>").contains("from=\"alice@localhost/test\""));
        }
    }

    /** A normal message is stored and comes at the next login; a chat message is not stored (BaseUser.send). */
    @Test
    void offlineUserGetsANormalMessageAtTheNextLogin() throws Exception {
        try (XmppClient alice = XmppClient.login("alice", "alice-pw")) {
            // The two messages and the query go out in one write, so the m1 reply confirms both
            // messages were processed before alice logs out.
            alice.send("<message to='carol@localhost' type='chat'><body>gone chat</body></message>"
                    + "<message to='carol@localhost'><body>kept note</body></message>"
                    + "<iq type='get' id='m1' to='localhost'><query xmlns='jabber:iq:time'/></iq>");
            alice.expect("<iq[^>]*id=.m1.*?</iq>");
        }
        try (XmppClient carol = XmppClient.login("carol", "carol-pw")) {
            // Stored messages are expected to arrive once carol sends presence.
            carol.send("<presence/>");
            String m = carol.expect("<message[^>]*from=.alice@localhost/test.*?kept note</body>");
            assertFalse(m.contains("gone chat"), m);
            // Waiting a further 1000 ms shows the chat message does not turn up late either.
            carol.expectNone("gone chat", 1000);
        }
    }
}
