/*
 * Checks the login paths against the shared test server, which is started once for the class. The
 * tests cover STARTTLS followed by SASL PLAIN, resource binding and session; a refused SASL
 * password; and the older jabber:iq:auth form, which refuses a wrong password and then accepts the
 * right one on the same stream. Each test opens a stream, upgrades to TLS and opens again before
 * it authenticates.
 */
package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** STARTTLS, SASL PLAIN and jabber:iq:auth logins, resource binding and session. */
class LoginTest {

    @BeforeAll
    static void server() throws Exception {
        TestServer.start();
    }

    @Test
    void startTlsThenSaslPlainThenBindAndSession() throws Exception {
        try (XmppClient c = new XmppClient()) {
            // Before TLS the features must offer STARTTLS.
            assertTrue(c.open().contains("urn:ietf:params:xml:ns:xmpp-tls"));
            c.startTls();
            String features = c.open();
            assertTrue(features.contains("PLAIN"), features);
            assertTrue(c.saslPlain("alice", "alice-pw").startsWith("<success"));
            // A new stream must be opened after SASL success before the resource can be bound.
            c.open();
            c.send("<iq type='set' id='b1'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>desk</resource></bind></iq>");
            // The bound address is alice@localhost plus the requested resource "desk".
            assertTrue(c.expect("<iq[^>]*id=.b1.*?</iq>").contains("alice@localhost/desk"));
            c.send("<iq type='set' id='s1'><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></iq>");
            // The pattern stops at the end of the opening tag, since a session result may be an
            // empty element.
            assertTrue(c.expect("<iq[^>]*id=.s1.[^>]*>").contains("result"));
        }
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        try (XmppClient c = new XmppClient()) {
            c.open();
            c.startTls();
            c.open();
            assertTrue(c.saslPlain("alice", "nope").contains("not-authorized"));
        }
    }

    @Test
    void jabberIqAuthRefusesAWrongPasswordAndLogsIn() throws Exception {
        try (XmppClient c = new XmppClient()) {
            c.open();
            c.startTls();
            // The iq-auth feature is checked in the features sent after TLS.
            assertTrue(c.open().contains("http://jabber.org/features/iq-auth"));
            String q = "<query xmlns='jabber:iq:auth'><username>alice</username><resource>old</resource><password>";
            // The wrong password goes first; the stream must still accept the second attempt, a2.
            c.send("<iq type='set' id='a1'>" + q + "nope</password></query></iq>");
            assertTrue(c.expect("<iq[^>]*id=.a1.*?</iq>").contains("forbidden"));
            c.send("<iq type='set' id='a2'>" + q + "alice-pw</password></query></iq>");
            assertTrue(c.expect("<iq[^>]*id=.a2.[^>]*>").contains("result"));
            c.send("<iq type='get' id='a3' to='localhost'><query xmlns='jabber:iq:version'/></iq>");
            // The reply to a server query is addressed to alice@localhost/old, which shows that
            // iq:auth bound the resource named in the auth query.
            assertTrue(c.expect("<iq[^>]*id=.a3.[^>]*>").contains("to=\"alice@localhost/old\""));
        }
    }
}
