package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Two servers of different domains, each the other's configured coserver, linked with dialback. */
class S2STest {

    @Test
    void messageAndPresenceCrossToTheOtherServerAndAForgedKeyIsRefused() throws Exception {
        int portA = TestServer.freePort(), portB = TestServer.freePort();
        try (ChildServer a = new ChildServer(portA, "iim_server.coservers=b", "iim_server.b.host=127.0.0.1:" + portB,
                     "iim_server.b.domain=remote.test");
             ChildServer b = new ChildServer(portB, "iim_server.domainname=remote.test", "iim_server.coservers=a",
                     "iim_server.a.host=127.0.0.1:" + portA, "iim_server.a.domain=localhost");
             XmppClient alice = XmppClient.login(portA, "alice", "alice-pw");
             XmppClient bob = XmppClient.login(portB, "bob", "bob-pw")) {
            bob.send("<presence/>");
            alice.send("<presence to='bob@remote.test/test'><status>here</status></presence>");
            bob.expect("<presence[^>]*from=.alice@localhost/test.*?here");
            alice.send("<message to='bob@remote.test/test'><body>over there</body></message>");
            bob.expect("<message[^>]*from=.alice@localhost/test.*?over there");

            try (XmppClient forger = new XmppClient(portB)) {
                forger.send("<stream:stream xmlns='jabber:server' xmlns:db='jabber:server:dialback'"
                        + " xmlns:stream='http://etherx.jabber.org/streams' to='remote.test' from='localhost'>");
                forger.expect("<stream:stream[^>]*>");
                forger.send("<db:result from='localhost' to='remote.test'>not-a-key</db:result>");
                forger.expect("<db:result[^>]*type=.invalid.");
            }
        }
    }
}
