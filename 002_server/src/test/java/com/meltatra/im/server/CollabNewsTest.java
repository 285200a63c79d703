/*
 * Exercises news channels, nodes on pubsub.localhost, through the library. alice is allowed to
 * create channels and creates one; bob looks it up, finds it in the channel list and among his
 * subscriptions. An item alice publishes with a raw XMPP client then arrives at bob's listener as
 * an added line.
 */
package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;

import com.sun.im.service.CollaborationSession;
import com.sun.im.service.NewsService;
import com.sun.im.service.xmpp.XMPPNewsChannel;

/** News channels through the collaboration library: create, subscribe, list, receive items. */
class CollabNewsTest {

    /**
     * Compares by destination, which for these channels is the bare node name, e.g. tips.
     */
    static boolean has(java.util.Collection channels, String node) {
        for (Object c : channels) {
            if (((XMPPNewsChannel) c).getDestination().equals(node)) return true;
        }
        return false;
    }

    @Test
    void createSubscribeListAndReceive() throws Exception {
        Collab a = new Collab(), b = new Collab();
        TestServer.start();
        // alice may create channels (the acl file is read at each check)
        Path acl = Files.createDirectories(Paths.get(NMS.getConfigDir(), "acls")).resolve("sysTopicsAdd.acl");
        // Appending keeps the file's earlier entries; running the test again only adds another
        // u:alice line.
        Files.write(acl, "u:alice\n".getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        CollaborationSession alice = Collab.login("alice", a);
        CollaborationSession bob = Collab.login("bob", b);
        alice.getNewsService().newNewsChannel("tips@pubsub.localhost", a, 4);
        NewsService nb = bob.getNewsService();
        // An unknown node yields null rather than an exception.
        assertNull(nb.getNewsChannel("nothing", b));
        assertEquals("tips", ((XMPPNewsChannel) nb.getNewsChannel("tips", b)).getDestination());
        assertTrue(has(nb.listNewsChannels("localhost"), "tips"));
        assertTrue(has(nb.getSubscribedNewsChannels("localhost"), "tips"));

        try (XmppClient c = XmppClient.login("alice", "alice-pw")) {
            // Published in the pubsub namespace over a plain XmppClient; the item wraps a
            // jabber:client message whose body becomes the text of bob's added line.
            c.send("<iq type='set' id='p1' to='pubsub.localhost'><pubsub xmlns='http://jabber.org/protocol/pubsub'>"
                    + "<publish node='tips'><item id='i1'><message xmlns='jabber:client'><body>drink water</body></message>"
                    + "</item></publish></pubsub></iq>");
            c.expect("<iq[^>]*id=.p1.[^>]*type=.result.");
        }
        assertEquals("added drink water", b.expect("added"));
        alice.logout();
        bob.logout();
    }
}
