/*
 * Queries the directory search service at jud.localhost from a logged-in session. It fetches the
 * form, searches by nick for an exact user, and searches by first name with a trailing wildcard.
 */
package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** User search (jabber:iq:search) in the directory. */
class SearchTest {

    @BeforeAll
    static void server() throws Exception {
        TestServer.start();
    }

    @Test
    void formThenSearchByNickAndByName() throws Exception {
        try (XmppClient c = XmppClient.login("carol", "carol-pw")) {
            c.send("<iq type='get' id='q1' to='jud.localhost'><query xmlns='jabber:iq:search'/></iq>");
            // The empty nick element in the form shows nick is a searchable field.
            assertTrue(c.expect("<iq[^>]*id=.q1.*?</iq>").contains("<nick/>"));
            c.send("<iq type='set' id='q2' to='jud.localhost'><query xmlns='jabber:iq:search'><nick>alice</nick></query></iq>");
            String r = c.expect("<iq[^>]*id=.q2.*?</iq>");
            // The first field holds the directory's full name for alice.
            assertTrue(r.contains("<item jid=\"alice@localhost\"><nick>alice</nick><first>Alice Archer</first>"), r);
            // names take wildcards
            c.send("<iq type='set' id='q3' to='jud.localhost'><query xmlns='jabber:iq:search'><first>Bob*</first></query></iq>");
            r = c.expect("<iq[^>]*id=.q3.*?</iq>");
            // Bob* must match bob and not alice, so the wildcard does not widen to every user.
            assertTrue(r.contains("jid=\"bob@localhost\"") && !r.contains("alice"), r);
        }
    }
}
