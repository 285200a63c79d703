package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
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

    private static String set(XmppClient c, String id, String pubsub) throws Exception {
        c.send("<iq type='set' id='" + id + "' to='pubsub.localhost'><pubsub xmlns='http://jabber.org/protocol/" + pubsub + "</pubsub></iq>");
        return c.expect("<iq[^>]*id=." + id + ".[^>]*(/>|>.*?</iq>)");
    }

    @Test
    void publishedItemReachesTheSubscriber() throws Exception {
        try (XmppClient alice = XmppClient.login("alice", "alice-pw");
             XmppClient bob = XmppClient.login("bob", "bob-pw")) {
            bob.send("<presence/>");
            assertTrue(set(alice, "n1", "pubsub'><create node='daily'/>").contains("result"));
            assertTrue(set(bob, "n0", "pubsub'><create node='bobs'/>").contains("not-authorized"));
            assertTrue(set(bob, "n2", "pubsub'><subscribe node='daily' jid='bob@localhost/test'/>").contains("not-authorized"));
            assertTrue(set(alice, "n3", "pubsub#owner'><configure node='daily'><x xmlns='jabber:x:data' type='submit'>"
                    + "<field var='pubsub#publish_model'><value>publishers</value></field>"
                    + "<field var='pubsub#subscription_model'><value>open</value></field></x></configure>").contains("result"));
            assertTrue(set(bob, "n4", "pubsub'><subscribe node='daily' jid='bob@localhost/test'/>").contains("subscribed"));
            assertTrue(set(alice, "n5", "pubsub'><publish node='daily'><item id='i1'><entry xmlns='test:news'>Hello</entry></item></publish>")
                    .contains("result"));
            String m = bob.expect("<message[^>]*from=.pubsub.localhost.*?</message>");
            assertTrue(m.contains("<item id=\"i1\"><entry xmlns=\"test:news\">Hello</entry></item>"), m);
            // the channel keeps its items for a later fetch
            bob.send("<iq type='get' id='n6' to='pubsub.localhost'><pubsub xmlns='http://jabber.org/protocol/pubsub'><items node='daily'/></pubsub></iq>");
            String items = bob.expect("<iq[^>]*id=.n6.[^>]*(/>|>.*?</iq>)");
            assertTrue(items.contains("<item id=\"i1\"><entry xmlns=\"test:news\">Hello</entry></item>"), items);
        }
    }
}
