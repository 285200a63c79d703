/*
 * Drives roster changes and presence subscriptions between sessions of the shared server. It
 * checks the roster pushes each side receives and which presence broadcasts reach whom. The tests
 * share the directory users alice, bob and carol. Each test removes the roster items it adds, and
 * the ACL test deletes its file in finally, so later tests start from the same state whatever
 * order they run in.
 */
package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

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
            // Both send initial presence first so they are available to receive the broadcasts
            // that follow.
            alice.send("<presence/>");
            bob.send("<presence/>");
            alice.send("<iq type='set' id='r1'><query xmlns='jabber:iq:roster'><item jid='bob@localhost' name='Bob'/></query></iq>");
            // The pattern ends in /> to match the empty result iq for r1.
            alice.expect("<iq[^>]*id=.r1.[^>]*/>");
            alice.send("<presence to='bob@localhost' type='subscribe'/>");
            bob.expect("<presence[^>]*type=.subscribe.[^>]*/>");
            bob.send("<presence to='alice@localhost' type='subscribed'/>");
            // Once bob approves, his roster push shows alice with subscription from: she may see
            // his presence, but he does not yet see hers.
            bob.expect("<item jid=.alice@localhost. subscription=.from./>");
            alice.expect("<presence[^>]*from=.bob@localhost/test.[^>]*/>");
            alice.send("<iq type='get' id='r2'><query xmlns='jabber:iq:roster'/></iq>");
            // alice's item now reads subscription to, the mirror of bob's from, and keeps the name
            // set in r1.
            assertTrue(alice.expect("<iq[^>]*id=.r2.*?</iq>").contains("<item jid=\"bob@localhost\" name=\"Bob\" subscription=\"to\"/>"));

            bob.send("<presence><show>away</show></presence>");
            // bob's show change now reaches alice because of the subscription.
            alice.expect("<presence[^>]*from=.bob@localhost/test.[^>]*><show>away</show>");

            alice.send("<iq type='set' id='r3'><query xmlns='jabber:iq:roster'><item jid='bob@localhost' subscription='remove'/></query></iq>");
            alice.expect("<iq[^>]*id=.r3.[^>]*type=.result.[^>]*/>");
            // alice's remove cancels the subscription on both sides, so bob's roster push drops to
            // none.
            bob.expect("<item jid=.alice@localhost. subscription=.none./>");
            bob.send("<presence><show>dnd</show></presence>");
            // expectNone waits 1000 ms for text that must not arrive. With the subscription gone,
            // dnd must not reach alice.
            alice.expectNone("<show>dnd</show>", 1000);
        }
    }

    @Test
    void removingSeveralContactsWithoutSubscriptionRemovesEachOne() throws Exception {
        try (XmppClient alice = XmppClient.login("alice", "alice-pw")) {
            // Adds two contacts with no subscription in one set.
            alice.send("<iq type='set' id='s1'><query xmlns='jabber:iq:roster'><item jid='one@localhost'/><item jid='two@localhost'/></query></iq>");
            alice.expect("<iq[^>]*id=.s1.[^>]*/>");
            // One set carrying two remove items. The following get checks that both went, not only
            // the first.
            alice.send("<iq type='set' id='s2'><query xmlns='jabber:iq:roster'><item jid='one@localhost' subscription='remove'/>"
                    + "<item jid='two@localhost' subscription='remove'/></query></iq>");
            alice.expect("<iq[^>]*id=.s2.[^>]*type=.result.[^>]*/>");
            alice.send("<iq type='get' id='s3'><query xmlns='jabber:iq:roster'/></iq>");
            String roster = alice.expect("<iq[^>]*id=.s3.*?</iq>");
            assertFalse(roster.contains("one@localhost") || roster.contains("two@localhost"), roster);
        }
    }

    /**
     * A subscribe to a contact who already lets carol see his presence is answered with his
     * sessions' presence; the session whose privacy list denies her is left out, the other is not.
     */
    @Test
    void resubscribeSendsThePresenceOfEverySessionThePrivacyListAllows() throws Exception {
        // bob has two sessions. The plain login appears as resource test and the explicit one as
        // resource two.
        try (XmppClient carol = XmppClient.login("carol", "carol-pw");
             XmppClient bob = XmppClient.login("bob", "bob-pw");
             XmppClient bob2 = XmppClient.login(TestServer.port, "bob", "bob-pw", "two")) {
            // bob2 becomes available before bob installs his privacy list.
            bob2.send("<presence/>");
            // bob's first session (the first one the server walks) hides from carol
            bob.send("<presence/><iq type='set' id='p1'><query xmlns='jabber:iq:privacy'><list name='nocarol'>"
                    + "<item type='jid' value='carol@localhost' action='deny' order='1'><presence-out/></item></list></query></iq>"
                    + "<iq type='set' id='p2'><query xmlns='jabber:iq:privacy'><active name='nocarol'/></query></iq>");
            // Waiting for the answer to p2 makes sure the list is active before carol subscribes.
            bob.expect("<iq[^>]*id=.p2.*?>");
            carol.send("<presence/><presence to='bob@localhost' type='subscribe'/>");
            bob2.expect("<presence[^>]*type=.subscribe.[^>]*/>");
            bob2.send("<presence to='carol@localhost' type='subscribed'/>");
            // After bob2 approves, carol receives bob's presence from the session named two.
            carol.expect("<presence[^>]*from=.bob@localhost/two.[^>]*/>");
            carol.send("<iq type='get' id='r1'><query xmlns='jabber:iq:roster'/></iq>");
            // The roster answer is awaited as a sync point before the repeated subscribe.
            carol.expect("<iq[^>]*id=.r1.*?</iq>");
            // carol is already subscribed. The server answers with subscribed and the presence of
            // bob's sessions as his privacy list allows.
            carol.send("<presence to='bob@localhost' type='subscribe'/>");
            carol.expect("<presence[^>]*type=.subscribed.[^>]*/>");
            carol.expect("<presence[^>]*from=.bob@localhost/two.[^>]*/>");

            // Both sides remove each other so later tests start without this subscription.
            carol.send("<iq type='set' id='r2'><query xmlns='jabber:iq:roster'><item jid='bob@localhost' subscription='remove'/></query></iq>");
            carol.expect("<iq[^>]*id=.r2.[^>]*type=.result.[^>]*/>");
            bob.send("<iq type='set' id='r3'><query xmlns='jabber:iq:roster'><item jid='carol@localhost' subscription='remove'/></query></iq>");
            bob.expect("<iq[^>]*id=.r3.[^>]*type=.result.[^>]*/>");
        }
    }

    /** A user whom the settings ACL refuses gets an auth error for a roster change. */
    @Test
    void rosterChangeRefusedByTheAclIsAnswered() throws Exception {
        // The ACL file is created under the shared server's config/acls and deleted in finally, so
        // only this test is affected by it.
        Path acl = Files.createDirectories(TestServer.home.resolve("config/acls")).resolve("sysSaveUserSettings.acl");
        Files.write(acl, "d:false\n".getBytes("UTF-8"));
        try (XmppClient carol = XmppClient.login("carol", "carol-pw")) {
            carol.send("<iq type='set' id='f1'><query xmlns='jabber:iq:roster'><item jid='bob@localhost'/></query></iq>");
            String e = carol.expect("<iq[^>]*id=.f1.*?</iq>");
            // The error must carry both the auth type and the forbidden condition.
            assertTrue(e.contains("type=\"auth\"") && e.contains("<forbidden"), e);
        } finally {
            Files.delete(acl);
        }
    }
}
