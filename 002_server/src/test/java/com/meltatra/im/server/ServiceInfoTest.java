/*
 * Checks what the shared server says about itself to a logged-in bob. This covers disco info and
 * items, browse, agents, time with and without a to, time for an unknown user, and the software
 * version. Each query goes through iq, which sends a get and waits for the reply with the same id.
 */
package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What the server tells about itself: discovery, browse and agents, software version and time. */
class ServiceInfoTest {

    @BeforeAll
    static void server() throws Exception {
        TestServer.start();
    }

    private static String iq(XmppClient c, String id, String query) throws Exception {
        // query holds the rest of the opening tag plus the child element: " to='...'>" followed by
        // the query, or just ">" followed by it, so the caller decides whether the iq has a to.
        c.send("<iq type='get' id='" + id + "'" + query + "</iq>");
        return c.expect("<iq[^>]*id=." + id + ".*?</iq>");
    }

    @Test
    void discoveryBrowseAndAgents() throws Exception {
        try (XmppClient c = XmppClient.login("bob", "bob-pw")) {
            assertTrue(iq(c, "d1", " to='localhost'><query xmlns='http://jabber.org/protocol/disco#info'/>")
                    .contains("<identity category=\"server\" type=\"jabber\""));
            // The items list must include the pubsub service, and browse below must include the
            // muc service.
            assertTrue(iq(c, "d2", " to='localhost'><query xmlns='http://jabber.org/protocol/disco#items'/>")
                    .contains("<item jid=\"pubsub.localhost\""));
            assertTrue(iq(c, "d3", " to='localhost'><query xmlns='jabber:iq:browse'/>")
                    .contains("<item jid=\"muc.localhost\""));
            assertTrue(iq(c, "d4", " to='localhost'><query xmlns='jabber:iq:agents'/>").contains("type=\"result\""));
        }
    }

    /** Without a to, the server answers for itself (VersionHandler and TimeHandler once read a null to). */
    @Test
    void versionAndTime() throws Exception {
        try (XmppClient c = XmppClient.login("bob", "bob-pw")) {
            assertTrue(iq(c, "t1", " to='localhost'><query xmlns='jabber:iq:time'/>").contains("<utc>"));
            // With no to attribute the server must still answer for itself.
            assertTrue(iq(c, "t2", "><query xmlns='jabber:iq:time'/>").contains("<utc>"));
            // A to naming a user who does not exist gets item-not-found instead of the server's
            // time.
            assertTrue(iq(c, "t3", " to='nobody@localhost'><query xmlns='jabber:iq:time'/>").contains("item-not-found"));
            // The version element must read exactly 7.2.
            assertTrue(iq(c, "v1", "><query xmlns='jabber:iq:version'/>").contains("<version>7.2</version>"));
        }
    }
}
