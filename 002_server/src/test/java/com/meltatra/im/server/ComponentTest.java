/*
 * Starts a child server with one external component, echo.localhost with password secret, and
 * plays both the component and a user. The component logs in with the stream-id handshake, a
 * message from alice reaches it, and its reply reaches alice with a single body. A second
 * component connection with a wrong secret must be refused. The handshake helper returns whatever
 * the server answers: an empty handshake on success, or the stream close on refusal.
 */
package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** An external component (jabber:component:accept) configured on a server. */
class ComponentTest {

    /** Opens a component stream and answers with SHA1(stream id + secret); returns the server's reply. */
    private static String handshake(XmppClient c, String secret) throws Exception {
        c.send("<stream:stream xmlns='jabber:component:accept' xmlns:stream='http://etherx.jabber.org/streams' to='echo.localhost'>");
        // The stream id is read from the server's opening tag, and the pattern accepts either
        // quote style.
        Matcher m = Pattern.compile("id=['\"]([^'\"]+)").matcher(c.expect("<stream:stream[^>]*>"));
        assertTrue(m.find());
        StringBuilder hex = new StringBuilder();
        // The digest is sent as lowercase hex of SHA-1 over the id followed by the secret, with
        // each byte padded to two digits (byte 0x0a becomes "0a").
        for (byte b : MessageDigest.getInstance("SHA-1").digest((m.group(1) + secret).getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b));
        c.send("<handshake>" + hex + "</handshake>");
        // The pattern accepts both forms of an empty handshake, and also the stream end that
        // signals refusal.
        return c.expect("<handshake\\s*/>|<handshake>\\s*</handshake>|</stream:stream>");
    }

    @Test
    void componentLogsInWithItsHandshakeAndTradesMessagesWithAUser() throws Exception {
        int port = TestServer.freePort();
        try (ChildServer server = new ChildServer(port, "iim_server.components=echo",
                "iim_server.component.echo.jid=echo.localhost", "iim_server.component.echo.password=secret");
             XmppClient component = new XmppClient(port);
             XmppClient alice = XmppClient.login(port, "alice", "alice-pw")) {
            assertTrue(handshake(component, "secret").startsWith("<handshake"));
            // Waiting for the features sent after the handshake makes sure the component is in
            // place before alice sends to it.
            component.expect("gatewayed_session.*?features>");
            alice.send("<presence/>");
            alice.send("<message to='echo.localhost' id='m1'><body>ping</body></message>");
            component.expect("<message[^>]*from=.alice@localhost/test.*?ping.*?</message>");
            component.send("<message from='echo.localhost' to='alice@localhost/test'><body>pong</body></message>");
            String pong = alice.expect("<message[^>]*from=.echo.localhost.*?pong.*?</message>");
            // If the body had been copied twice, the first and last positions of "<body" would
            // differ.
            assertEquals(pong.indexOf("<body>pong"), pong.lastIndexOf("<body"), pong);  // one body, not two

            try (XmppClient forged = new XmppClient(port)) {
                // A wrong secret gives a different digest, so the server ends the stream instead
                // of confirming.
                assertEquals("</stream:stream>", handshake(forged, "guess"));
            }
        }
    }
}
