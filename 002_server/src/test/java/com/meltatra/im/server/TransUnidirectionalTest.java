/*
 * Checks a session provider that tries XMPP first. Against the shared server it returns an XMPP
 * session, and a wrong password is refused without being tried on the iIM protocol. Against an
 * IIMServer on a free port, where no XMPP stream opens, it returns an iIMSession. IIMServer runs
 * in a daemon thread and reads its users from a temporary file with lines of the form
 * name=password,display name.
 */
package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.meltatra.im.client.api.TransUnidirectionalSessionProvider;
import com.meltatra.im.client.api.iIMSession;
import com.meltatra.im.stubs.iim.IIMServer;
import com.sun.im.service.AuthenticationException;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.xmpp.XMPPSession;

/** XMPP first; the iIM client (against its stand-in) only when no XMPP stream opens. */
class TransUnidirectionalTest {

    @Test
    void xmppFirstThenTheIimClient() throws Exception {
        TestServer.start();
        TransUnidirectionalSessionProvider p = new TransUnidirectionalSessionProvider();
        CollaborationSession s = p.getSession("127.0.0.1:" + TestServer.port, "alice", "alice-pw", new Collab());
        assertTrue(s instanceof XMPPSession);
        s.logout();
        // a refused password is not tried again on the iIM protocol
        assertThrows(AuthenticationException.class,
                () -> p.getSession("127.0.0.1:" + TestServer.port, "alice", "nope", new Collab()));

        Path users = Files.createTempFile("iim", ".txt");
        users.toFile().deleteOnExit();
        // One user, alice, with password alice-pw and a display name.
        Files.write(users, "alice=alice-pw,Alice Smith\n".getBytes("UTF-8"));
        int port = TestServer.freePort();
        // A daemon thread does not keep the JVM alive after the tests. Exceptions are only
        // printed, since this thread cannot fail the test.
        Thread t = new Thread(() -> {
            try {
                IIMServer.main(new String[] {users.toString(), "--port", Integer.toString(port)});
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        t.setDaemon(true);
        t.start();
        // Polls up to about 10 seconds (100 tries of 100 ms). The last connection error is
        // rethrown.
        for (int i = 0; ; i++) {
            try (Socket c = new Socket("localhost", port)) {
                break;
            } catch (IOException e) {
                if (i == 100) throw e;
                Thread.sleep(100);
            }
        }
        s = p.getSession("localhost:" + port, "alice", "alice-pw", new Collab());
        assertTrue(s instanceof iIMSession);
        // The UID is the user name with @localhost.
        assertEquals("alice@localhost", s.getPrincipal().getUID());
        s.logout();
        // The provider is closed after both sessions have logged out.
        p.close();
    }
}
