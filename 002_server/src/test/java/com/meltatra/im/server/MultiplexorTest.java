/*
 * Runs a multiplexor as a child process in front of the shared test server and checks that two
 * clients, both logged in through its one listening port, reach the server and each other. The
 * multiplexor's config is written to a temporary directory. It listens on a fresh loopback port
 * and forwards to the server port the shared server was started with.
 */
package com.meltatra.im.server;

import java.nio.file.Files;
import java.nio.file.Path;

import com.meltatra.im.stubs.mux.Multiplexor;

import org.junit.jupiter.api.Test;

/** Clients carried to the server over one multiplexor link. */
class MultiplexorTest {

    @Test
    void twoClientsLogInThroughTheMultiplexorAndExchangeAMessage() throws Exception {
        TestServer.start();
        int port = TestServer.freePort();
        Path dir = TestServer.tempDir("im-mux");
        // The server side of the link is read from the shared server's own settings, so the
        // multiplexor forwards to that already-running server rather than to a new one.
        Files.write(dir.resolve("iim.conf"), ("iim_mux.listenport=127.0.0.1:" + port + "\niim_mux.serverport="
                + ServerConfig.getServerConfig().getSetting("iim_mux.serverport") + "\n").getBytes());
        Process mux = ChildServer.java(dir.resolve("mux.log"), port, Multiplexor.class.getName(), "-c", dir.resolve("iim.conf").toString());
        try (XmppClient alice = login(port, "alice");
             XmppClient bob = login(port, "bob")) {
            // Waiting for the answer to the time query, which is sent after bob's presence, makes
            // sure bob's presence has been handled before alice sends him the message.
            bob.send("<presence/><iq type='get' id='t0' to='localhost'><query xmlns='jabber:iq:time'/></iq>");
            bob.expect("<iq[^>]*id=.t0.*?</iq>");
            alice.send("<message to='bob@localhost/test'><body>one link</body></message>");
            bob.expect("<message[^>]*from=.alice@localhost/test.*?one link");
        } finally {
            // Destroyed in finally so the child process ends even when a login or an expect fails.
            mux.destroy();
        }
    }

    /** Logs in with jabber:iq:auth: TLS is the multiplexor's own business, and this one has none. */
    private static XmppClient login(int port, String user) throws Exception {
        XmppClient c = new XmppClient(port);
        c.open();
        // Passwords follow the name plus "-pw" pattern used across these tests. The expect waits
        // for a result iq, so a refused login fails here.
        c.send("<iq type='set' id='a1'><query xmlns='jabber:iq:auth'><username>" + user + "</username><password>"
                + user + "-pw</password><resource>test</resource></query></iq>");
        c.expect("<iq[^>]*type=.result[^>]*>");
        return c;
    }
}
