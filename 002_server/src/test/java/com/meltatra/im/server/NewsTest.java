/*
 * Tests news channels, which are pubsub nodes on pubsub.localhost, with raw stanzas sent by
 * logged-in clients. Setup starts the shared server once and copies the channel-creation ACL from
 * the working directory into the server's home. set() sends a pubsub set iq and waits for the
 * reply with the same id. The ACL test rewrites that file for one check and restores it. The group
 * test starts a second server process on the same store and publishes through it.
 */
package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** News channels: create, open to subscribers, subscribe, publish and receive the item. */
class NewsTest {

    @BeforeAll
    static void server() throws Exception {
        TestServer.start();
        // who may create channels (config/acls, as the README start reads it)
        Files.copy(Paths.get("config/acls/sysTopicsAdd.acl"),
                Files.createDirectories(TestServer.home.resolve("config/acls")).resolve("sysTopicsAdd.acl"),
                StandardCopyOption.REPLACE_EXISTING);  // CollabNewsTest may have made it
    }

    static String set(XmppClient c, String id, String pubsub) throws Exception {
        c.send("<iq type='set' id='" + id + "' to='pubsub.localhost'><pubsub xmlns='http://jabber.org/protocol/" + pubsub + "</pubsub></iq>");
        return c.expect("<iq[^>]*id=." + id + ".[^>]*(/>|>.*?</iq>)");
    }

    @Test
    void publishedItemReachesTheSubscriber() throws Exception {
        try (XmppClient alice = XmppClient.login("alice", "alice-pw");
             XmppClient bob = XmppClient.login("bob", "bob-pw")) {
            // Bob's presence makes him available to receive the event message later.
            bob.send("<presence/>");
            assertTrue(set(alice, "n1", "pubsub'><create node='daily'/>").contains("result"));
            // The shipped ACL does not let bob create channels.
            assertTrue(set(bob, "n0", "pubsub'><create node='bobs'/>").contains("not-authorized"));
            // A subscription to daily is refused until the owner opens the node.
            assertTrue(set(bob, "n2", "pubsub'><subscribe node='daily' jid='bob@localhost/test'/>").contains("not-authorized"));
            // The configuration goes to the owner namespace and sets publishing to publishers and
            // subscription to open.
            assertTrue(set(alice, "n3", "pubsub#owner'><configure node='daily'><x xmlns='jabber:x:data' type='submit'>"
                    + "<field var='pubsub#publish_model'><value>publishers</value></field>"
                    + "<field var='pubsub#subscription_model'><value>open</value></field></x></configure>").contains("result"));
            // Once the node is open, the reply to bob carries his new subscription state.
            assertTrue(set(bob, "n4", "pubsub'><subscribe node='daily' jid='bob@localhost/test'/>").contains("subscribed"));
            assertTrue(set(alice, "n5", "pubsub'><publish node='daily'><item id='i1'><entry xmlns='test:news'>Hello</entry></item></publish>")
                    .contains("result"));
            // The event comes from the pubsub service, and the item payload must arrive unchanged
            // apart from the quote style.
            String m = bob.expect("<message[^>]*from=.pubsub.localhost.*?</message>");
            assertTrue(m.contains("<item id=\"i1\"><entry xmlns=\"test:news\">Hello</entry></item>"), m);
            // the channel keeps its items for a later fetch
            bob.send("<iq type='get' id='n6' to='pubsub.localhost'><pubsub xmlns='http://jabber.org/protocol/pubsub'><items node='daily'/></pubsub></iq>");
            String items = bob.expect("<iq[^>]*id=.n6.[^>]*(/>|>.*?</iq>)");
            assertTrue(items.contains("<item id=\"i1\"><entry xmlns=\"test:news\">Hello</entry></item>"), items);
            // Deleting the node frees the name daily on the shared server.
            assertTrue(set(alice, "n7", "pubsub#owner'><delete node='daily'/>").contains("result"));
        }
    }

    /** An acl file with no default line lets only those it names create a channel. */
    @Test
    void aclWithoutADefaultLineGrantsOnlyWhomItNames() throws Exception {
        Path acl = TestServer.home.resolve("config/acls/sysTopicsAdd.acl");
        byte[] shipped = Files.readAllBytes(acl);
        // With only u:alice in the file, bob is not named, so his create must fail.
        Files.write(acl, "u:alice\n".getBytes("UTF-8"));
        try (XmppClient bob = XmppClient.login("bob", "bob-pw")) {
            assertTrue(set(bob, "d1", "pubsub'><create node='unnamed'/>").contains("not-authorized"));
        } finally {
            // Restores the copied ACL, even on failure, so that other tests see the shipped rules.
            Files.write(acl, shipped);
        }
    }

    /** A group in a channel's ACL gives its members their affiliation when a server loads the channel from its store. */
    @Test
    void groupAffiliationHoldsForItsMembers() throws Exception {
        try (XmppClient alice = XmppClient.login("alice", "alice-pw")) {
            assertTrue(set(alice, "g1", "pubsub'><create node='team'/>").contains("result"));
            // Bob gets no affiliation of his own, so his publish on the second server can succeed
            // only through this group entry.
            assertTrue(set(alice, "g2", "pubsub'><entities node='team'>"
                    + "<entity jid='localhost/cn=staff,ou=groups,dc=localhost' affiliation='publisher'/></entities>").contains("result"));
        }
        Path conf = TestServer.home.resolve("config/newsgroup.conf");
        int port = TestServer.freePort();
        // Same derived configuration as the MUC restart test: the main file with its own free
        // ports appended.
        Files.write(conf, (new String(Files.readAllBytes(TestServer.home.resolve("config/iim.conf")), "UTF-8")
                + "\niim_server.port=127.0.0.1:" + port + "\niim_mux.serverport=127.0.0.1:" + TestServer.freePort() + "\n").getBytes("UTF-8"));
        // The second server loads node team from the store written by the first.
        Process p = ChildServer.java(TestServer.home.resolve("newsgroup.log"), port, NMS.class.getName(), "-c", conf.toString());
        try (XmppClient bob = XmppClient.login(port, "bob", "bob-pw")) {
            String r = set(bob, "g3", "pubsub'><publish node='team'><item id='t1'><entry xmlns='test:news'>Hi</entry></item></publish>");
            assertTrue(r.contains("result"), r);
        } finally {
            // The child is stopped and awaited even when the publish check fails.
            p.destroy();
            p.waitFor();
        }
    }
}
