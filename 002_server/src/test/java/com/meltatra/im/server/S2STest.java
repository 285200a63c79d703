/*
 * Starts two child servers, one for the domain localhost and one for remote.test. Each names the
 * other as a coserver by host and domain. The test then checks traffic between a user on each
 * side: directed presence, messages both ways, an iq result routed back to its asker, and mutual
 * subscription with presence from later sessions. It also checks that a forged dialback key and a
 * stanza on an unverified server stream are refused. The try-with-resources closes the clients and
 * both servers in reverse order.
 */
package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Two servers of different domains, each the other's configured coserver, linked with dialback. */
class S2STest {

    @Test
    void messagesAndPresenceCrossBothWaysAndForgeriesAreRefused() throws Exception {
        int portA = TestServer.freePort(), portB = TestServer.freePort();
        // The coserver names a and b tie each server's host and domain settings together. Server A
        // sets no domainname, and B's settings expect A's domain to be localhost.
        try (ChildServer a = new ChildServer(portA, "iim_server.coservers=b", "iim_server.b.host=127.0.0.1:" + portB,
                     "iim_server.b.domain=remote.test");
             ChildServer b = new ChildServer(portB, "iim_server.domainname=remote.test", "iim_server.coservers=a",
                     "iim_server.a.host=127.0.0.1:" + portA, "iim_server.a.domain=localhost");
             XmppClient alice = XmppClient.login(portA, "alice", "alice-pw");
             XmppClient bob = XmppClient.login(portB, "bob", "bob-pw")) {
            // bob's presence is in before alice's reaches him: a presence to a session without it is dropped
            bob.send("<presence/><iq type='get' id='t0' to='remote.test'><query xmlns='jabber:iq:time'/></iq>");
            // Awaiting the time answer makes sure bob's presence was handled before alice's
            // directed presence arrives.
            bob.expect("<iq[^>]*id=.t0.*?</iq>");
            alice.send("<presence/>");
            // Directed presence to bob's full JID, sent after alice's own initial presence.
            alice.send("<presence to='bob@remote.test/test'><status>here</status></presence>");
            bob.expect("<presence[^>]*from=.alice@localhost/test.*?here");
            alice.send("<message to='bob@remote.test/test'><body>over there</body></message>");
            bob.expect("<message[^>]*from=.alice@localhost/test.*?over there");
            bob.send("<message to='alice@localhost/test'><body>and back</body></message>");
            alice.expect("<message[^>]*from=.bob@remote.test/test.*?and back");
            // an answer to another server's user goes to that user, not back to the one who answers
            bob.send("<iq type='get' id='q1' to='alice@localhost/test'><feature xmlns='http://jabber.org/protocol/feature-neg'/></iq>");
            // The query from bob has crossed to alice.
            alice.expect("<iq[^>]*id=.q1.*?</iq>");
            // A result addressed to bob must travel back over the server link to him.
            alice.send("<iq type='result' id='q1' to='bob@remote.test/test'/>");
            bob.expect("<iq[^>]*id=.q1[^>]*type=.result");
            // subscribed both ways, each presence change of a later session crosses with its status
            alice.send("<presence to='bob@remote.test' type='subscribe'/>");
            bob.expect("<presence[^>]*type=.subscribe.");
            // bob approves and subscribes back in one send, so after alice's reply both directions
            // are subscribed.
            bob.send("<presence to='alice@localhost' type='subscribed'/><presence to='alice@localhost' type='subscribe'/>");
            alice.expect("<presence[^>]*type=.subscribe.");
            alice.send("<presence to='bob@remote.test' type='subscribed'/>");
            // The second sessions on each side log in after the subscription already exists.
            try (XmppClient alice2 = XmppClient.login(portA, "alice", "alice-pw", "two");
                 XmppClient bob2 = XmppClient.login(portB, "bob", "bob-pw", "two")) {
                // bob2 fetches its roster and sends presence, then waits for the time answer as a
                // sync point.
                bob2.send("<iq type='get' id='r1'><query xmlns='jabber:iq:roster'/></iq><presence/>"
                        + "<iq type='get' id='t1' to='remote.test'><query xmlns='jabber:iq:time'/></iq>");
                bob2.expect("<iq[^>]*id=.t1.*?</iq>");
                alice2.send("<iq type='get' id='r2'><query xmlns='jabber:iq:roster'/></iq>");
                alice2.expect("<iq[^>]*id=.r2.*?</iq>");
                // Two rounds with different statuses show that every change crosses, not only the
                // first.
                for (String status : new String[] {"first", "at the desk"}) {
                    alice2.send("<presence><status>" + status + "</status></presence>");
                    bob2.expect("<presence[^>]*from=.alice@localhost/two.[^>]*><status>" + status);
                    bob2.send("<presence><status>" + status + "</status></presence>");
                    alice2.expect("<presence[^>]*from=.bob@remote.test/two.[^>]*><status>" + status);
                }
                alice.send("<presence><show>away</show><status>out</status></presence>");
                // A change by alice's first session still reaches bob's first session, status
                // first and show after.
                bob.expect("<presence[^>]*from=.alice@localhost/test.[^>]*><status>out</status><show>away");
            }

            // A jabber:server stream to B that claims to come from localhost but never completes
            // dialback.
            try (XmppClient forger = serverStream(portB)) {
                // A made-up key cannot be verified with the real localhost server, so B answers
                // with type invalid.
                forger.send("<db:result from='localhost' to='remote.test'>not-a-key</db:result>");
                forger.expect("<db:result[^>]*type=.invalid.");
            }
            try (XmppClient forger = serverStream(portB)) {
                forger.send("<message from='alice@localhost/test' to='bob@remote.test/test'><body>forged</body></message>");
                forger.expect("not-authorized");
                // The forged message must not reach bob within 500 ms.
                bob.expectNone("forged", 500);
            }
        }
    }

    /** A stream to the server at port that claims to come from localhost. */
    private static XmppClient serverStream(int port) throws Exception {
        // Skips open() and sends its own jabber:server header, declaring the dialback namespace
        // instead of opening a client stream.
        XmppClient c = new XmppClient(port);
        c.send("<stream:stream xmlns='jabber:server' xmlns:db='jabber:server:dialback'"
                + " xmlns:stream='http://etherx.jabber.org/streams' to='remote.test' from='localhost'>");
        c.expect("<stream:stream[^>]*>");
        return c;
    }
}
