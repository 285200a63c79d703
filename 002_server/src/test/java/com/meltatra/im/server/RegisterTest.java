/*
 * Exercises in-band account registration against the shared server. A new account is created over
 * an encrypted, not yet authenticated stream. It is then logged in, found in the directory, given
 * a new password and removed, and each change is confirmed by a login attempt on a fresh stream. A
 * second test shows that registering a user name that already exists is refused with a conflict.
 */
package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** In-band registration (jabber:iq:register), which config/iim.conf turns on. */
class RegisterTest {

    @BeforeAll
    static void server() throws Exception {
        TestServer.start();
    }

    /** A stream that is encrypted but not logged in, as a client registers. */
    private static XmppClient unauthenticated() throws Exception {
        // Restarts the stream after STARTTLS, leaving it ready for registration or SASL without
        // being logged in.
        XmppClient c = new XmppClient();
        c.open();
        c.startTls();
        c.open();
        return c;
    }

    @Test
    void newUserRegistersChangesPasswordAndIsRemoved() throws Exception {
        try (XmppClient c = unauthenticated()) {
            c.send("<iq type='get' id='r1'><query xmlns='jabber:iq:register'/></iq>");
            // The get returns the registration form. Its empty password element shows the server
            // asks for a password.
            assertTrue(c.expect("<iq[^>]*id=.r1.*?</iq>").contains("<password/>"));
            c.send("<iq type='set' id='r2'><query xmlns='jabber:iq:register'><username>erin</username>"
                    + "<password>erin-pw</password><email>erin@localhost</email></query></iq>");
            assertTrue(c.expect("<iq[^>]*id=.r2.[^>]*>").contains("result"));
        }
        // Logging in with the new password is what proves the account was created.
        try (XmppClient e = XmppClient.login("erin", "erin-pw")) {
            e.send("<iq type='get' id='r3'><query xmlns='jabber:iq:register'/></iq>");
            // Asked by a logged-in session, the form comes back marked registered and carries the
            // account's user name.
            assertTrue(e.expect("<iq[^>]*id=.r3.*?</iq>").contains("<registered/><username>erin</username>"));
            // the directory finds the new user, named by its user name
            e.send("<iq type='set' id='r4'><query xmlns='jabber:iq:search'><nick>erin</nick></query></iq>");
            assertTrue(e.expect("<iq[^>]*id=.r4.*?</iq>").contains("<item jid=\"erin@localhost\"><nick>erin</nick><first>erin</first>"));
            // Sets a new password for the same user name on the logged-in session.
            e.send("<iq type='set' id='r6'><query xmlns='jabber:iq:register'><username>erin</username><password>erin-pw2</password></query></iq>");
            assertTrue(e.expect("<iq[^>]*id=.r6.[^>]*>").contains("result"));
        }
        try (XmppClient c = unauthenticated()) {
            // On a fresh stream, the old password is refused after the change.
            assertTrue(c.saslPlain("erin", "erin-pw").startsWith("<failure"));
        }
        // the user removes the account with its new password, and can no longer log in
        try (XmppClient e = XmppClient.login("erin", "erin-pw2")) {
            e.send("<iq type='set' id='r7'><query xmlns='jabber:iq:register'><remove/></query></iq>");
            assertTrue(e.expect("<iq[^>]*id=.r7.[^>]*>").contains("result"));
        }
        try (XmppClient c = unauthenticated()) {
            // After the removal, even the latest password is refused.
            assertTrue(c.saslPlain("erin", "erin-pw2").startsWith("<failure"));
        }
    }

    @Test
    void existingUserIsRefused() throws Exception {
        try (XmppClient c = unauthenticated()) {
            // alice comes from the directory loaded at start, so her name is already taken.
            c.send("<iq type='set' id='r5'><query xmlns='jabber:iq:register'><username>alice</username>"
                    + "<password>other</password></query></iq>");
            assertTrue(c.expect("<iq[^>]*id=.r5.*?</iq>").contains("<conflict"));
        }
    }
}
