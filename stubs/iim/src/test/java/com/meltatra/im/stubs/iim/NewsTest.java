package com.meltatra.im.stubs.iim;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.meltatra.im.client.api.iIMSession;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.Topic;
import com.meltatra.im.net.TopicMsg;
import com.sun.im.service.CollaborationException;

/** A news channel: created, listed, opened; items posted and removed by a feed over the protocol library. */
class NewsTest {

    @Test
    void newsChannelGivesStoredAndNewItemsAndRemovals() throws Exception {
        String host = StandIn.start();
        Events a = new Events(), b = new Events();
        iIMSession alice = StandIn.login(host, "alice", a), bob = StandIn.login(host, "bob", b);
        alice.newNewsChannel("headlines", a, 2);
        assertEquals(1, bob.listNewsChannels("localhost").size());

        ConnectionFactory feed = StandIn.connect(host, "alice");
        Topic t = new Topic("headlines", "localhost");
        TopicMsg m = new TopicMsg();
        m.addTo(t);
        m.setText("rain today");
        feed.addMsg(m);
        assertEquals("added rain today", a.expect("added"));

        bob.getNewsChannel("headlines", b);
        assertEquals("added rain today", b.expect("added"));
        feed.delMsg(t, m);
        assertEquals("removed " + m.getMsgid(), b.expect("removed"));

        ConnectionFactory reader = StandIn.connect(host, "bob");
        assertThrows(CollaborationException.class, () -> reader.addMsg(m));
        assertNull(bob.getNewsChannel("sports", b));
        for (ConnectionFactory f : new ConnectionFactory[] {feed, reader}) f.close();
        alice.logout();
        bob.logout();
    }
}
