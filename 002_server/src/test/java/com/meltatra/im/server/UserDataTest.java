/*
 * Tests what the server stores for each user by logging in real clients over the socket and
 * exchanging raw XMPP stanzas. Each step sends an iq and waits for the reply with the same id
 * before going on, so the server's order of handling is fixed. The privacy-list test uses three
 * sessions at once, and the vCard test uses two. Every client is closed by try-with-resources at
 * the end of its test.
 */
package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What a user keeps on the server: privacy lists, private XML and the vCard. */
class UserDataTest {

    /**
     * Runs once for the class; every test then logs in its own fresh clients against that one
     * server.
     */
    @BeforeAll
    static void server() throws Exception {
        TestServer.start();
    }

    @Test
    void activePrivacyListBlocksAContact() throws Exception {
        try (XmppClient alice = XmppClient.login("alice", "alice-pw");
             XmppClient bob = XmppClient.login("bob", "bob-pw");
             XmppClient carol = XmppClient.login("carol", "carol-pw")) {
            // a bare JID item blocks every resource of bob, a full JID item only that resource of carol
            alice.send("<presence/><iq type='set' id='p1'><query xmlns='jabber:iq:privacy'><list name='nobob'>"
                    + "<item type='jid' value='bob@localhost' action='deny' order='1'><message/></item>"
                    + "<item type='jid' value='carol@localhost/test' action='deny' order='2'><message/></item></list></query></iq>");
            // The reply is awaited before the list is activated; the dot in the pattern accepts
            // either quote style around the id.
            alice.expect("<iq[^>]*id=.p1.*?</iq>");
            alice.send("<iq type='set' id='p2'><query xmlns='jabber:iq:privacy'><active name='nobob'/></query></iq>");
            alice.expect("<iq[^>]*id=.p2.*?</iq>");
            // the round trip on bob's stream: his message reaches alice's session before she turns the list off
            bob.send("<message to='alice@localhost/test' type='chat'><body>blocked</body></message><iq type='get' id='b1'><query xmlns='jabber:iq:privacy'/></iq>");
            bob.expect("<iq[^>]*id=.b1.*?</iq>");
            carol.send("<message to='alice@localhost/test' type='chat'><body>blocked too</body></message><iq type='get' id='c1'><query xmlns='jabber:iq:privacy'/></iq>");
            carol.expect("<iq[^>]*id=.c1.*?</iq>");
            // Waits one second for any body starting with blocked, which covers both bob's and
            // carol's message; the earlier round trips make sure both were already handled by
            // then.
            alice.expectNone("<body>blocked", 1000);
            alice.send("<iq type='get' id='p3'><query xmlns='jabber:iq:privacy'><list name='nobob'/></query></iq>");
            // Relies on the server writing the item's attributes in this order and with double
            // quotes.
            assertTrue(alice.expect("<iq[^>]*id=.p3.*?</iq>").contains("action=\"deny\" order=\"1\" type=\"jid\" value=\"bob@localhost\""));
            // An active element with no name turns the active list off.
            alice.send("<iq type='set' id='p4'><query xmlns='jabber:iq:privacy'><active/></query></iq>");
            alice.expect("<iq[^>]*id=.p4.*?</iq>");
            bob.send("<message to='alice@localhost/test' type='chat'><body>let through</body></message>");
            // Takes the first message now in alice's buffer; since nothing blocked arrived, it has
            // to be bob's later one.
            String m = alice.expect("<message.*?</message>");
            assertTrue(m.contains("let through"), m);
            // a set addressed to the user's own JID is applied, as one with no address
            alice.send("<iq type='set' id='p5' to='alice@localhost'><query xmlns='jabber:iq:privacy'><active name='nobob'/></query></iq>");
            // Matches only the opening tag, because a result can be a self-closing iq.
            assertTrue(alice.expect("<iq[^>]*id=.p5.*?>").contains("type=\"result\""));
        }
    }

    @Test
    void privateXmlIsStoredByElement() throws Exception {
        try (XmppClient alice = XmppClient.login("alice", "alice-pw")) {
            alice.send("<iq type='set' id='x1'><query xmlns='jabber:iq:private'><notes xmlns='test:notes'><n>one</n></notes></query></iq>");
            // The pattern needs id to come before type inside the tag.
            alice.expect("<iq[^>]*id=.x1.[^>]*type=.result.*?>");
            alice.send("<iq type='get' id='x2'><query xmlns='jabber:iq:private'><notes xmlns='test:notes'/></query></iq>");
            // The stored element comes back by its name and namespace, with its children
            // unchanged.
            assertTrue(alice.expect("<iq[^>]*id=.x2.*?</iq>").contains("<notes xmlns=\"test:notes\"><n>one</n></notes>"));
            alice.send("<iq type='get' id='x3'><query xmlns='jabber:iq:private'/></iq>");
            // A get with no child element to look up is answered with a not-acceptable error.
            assertTrue(alice.expect("<iq[^>]*id=.x3.*?</iq>").contains("not-acceptable"));
        }
    }

    @Test
    void vCardIsStoredOrMadeFromTheDirectory() throws Exception {
        try (XmppClient alice = XmppClient.login("alice", "alice-pw");
             XmppClient bob = XmppClient.login("bob", "bob-pw")) {
            alice.send("<iq type='set' id='v1'><vCard xmlns='vcard-temp'><FN>Al</FN><NICKNAME>al</NICKNAME></vCard></iq>");
            alice.expect("<iq[^>]*id=.v1.[^>]*type=.result.*?>");
            bob.send("<iq type='get' id='v2' to='alice@localhost'><vCard xmlns='vcard-temp'/></iq>");
            assertTrue(bob.expect("<iq[^>]*id=.v2.*?</iq>").contains("<NICKNAME>al</NICKNAME>"));
            bob.send("<iq type='get' id='v3' to='carol@localhost'><vCard xmlns='vcard-temp'/></iq>");
            // Carol stores no vCard in this class, so the expected full name has to come from the
            // directory.
            assertTrue(bob.expect("<iq[^>]*id=.v3.*?</iq>").contains("<FN>Carol Cooper</FN>"));
        }
    }
}
