package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.sun.im.service.AuthenticationException;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.Message;
import com.sun.im.service.NotificationService;
import com.sun.im.service.PresenceService;

/** The collaboration library against the server: login, messages with status. */
class CollabSessionTest {

    @Test
    void loginOverTlsAndARefusedPassword() throws Exception {
        Collab l = new Collab();
        CollaborationSession s = Collab.login("alice", l);
        l.expect("secured");
        assertEquals("alice@localhost", s.getPrincipal().getUID());
        s.logout();
        assertThrows(AuthenticationException.class, () -> Collab.login("alice", "nope", new Collab()));
    }

    @Test
    void messageWithStatusAndReply() throws Exception {
        Collab a = new Collab(), b = new Collab();
        CollaborationSession alice = Collab.login("alice", a);
        CollaborationSession bob = Collab.login("bob", b);
        bob.accessService("notification");
        NotificationService n = alice.getNotificationService();
        Message m = n.createMessage("bob");
        m.setHeader("subject", "lunch");
        m.setContent("noon?");
        n.sendMessage(m, a);
        assertEquals("message alice@localhost noon?", b.expect("message"));
        assertEquals("lunch", b.message.getHeader("subject"));
        b.message.sendStatus(2);
        assertEquals("receipt bob@localhost 2", a.expect("receipt"));
        Message r = bob.getNotificationService().createMessage();
        r.setContent("yes");
        b.message.sendReply(r);
        assertEquals("reply yes", a.expect("reply"));
        alice.logout();
        bob.logout();
    }

    @Test
    void presenceSubscribePublishAndFetch() throws Exception {
        Collab a = new Collab(), c = new Collab();
        CollaborationSession alice = Collab.login("alice", a);
        CollaborationSession carol = Collab.login("carol", c);
        PresenceService pa = alice.getPresenceService(), pc = carol.getPresenceService();
        pa.initialize(a);
        pc.initialize(c);
        pa.subscribe("carol");
        assertEquals("subscribe alice@localhost", c.expect("subscribe"));
        pc.authorize("alice@localhost");
        assertEquals("subscribed carol@localhost", a.expect("subscribed"));
        assertEquals("presence carol@localhost OPEN null", a.expect("presence carol"));
        pc.publish(Collab.presence("carol@localhost", "AWAY", "out"));
        assertEquals("presence carol@localhost AWAY out", a.expect("presence carol"));
        assertTrue(pa.fetchPresence("carol").toString().contains("<basic>AWAY</basic>"));
        carol.logout();
        assertEquals("presence carol@localhost CLOSED null", a.expect("presence carol"));
        alice.logout();
    }
}
