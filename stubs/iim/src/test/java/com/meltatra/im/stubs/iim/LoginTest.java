package com.meltatra.im.stubs.iim;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.meltatra.im.client.api.iIMSecondarySessionFactory;
import com.meltatra.im.client.api.iIMSecureSecondarySessionFactory;
import com.meltatra.im.client.api.iIMSession;
import com.meltatra.im.client.api.iIMSessionFactory;
import com.meltatra.im.client.api.test.iimtalk;
import com.meltatra.im.net.Command;
import com.meltatra.im.net.CommandToNet;
import com.sun.im.service.AuthenticationException;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.Message;

/** Primary and secondary logins, a refused password, and secondary logins over SSL. */
class LoginTest {

    static String host;

    @BeforeAll
    static void start() throws Exception {
        host = StandIn.start();
    }

    @Test
    void loginAndLogoutAreSeenByAWatcher() throws Exception {
        Events b = new Events();
        iIMSession bob = StandIn.login(host, "bob", b);
        bob.subscribe("alice", b);
        assertTrue(b.expect("presence").startsWith("presence CLOSED"));
        iIMSession alice = StandIn.login(host, "alice", new Events());
        assertEquals("alice@localhost", alice.getPrincipal().getUID());
        assertEquals("Alice Smith", alice.getPrincipal().getDisplayName());
        assertTrue(b.expect("presence").startsWith("presence OPEN"));
        alice.logout();
        assertTrue(b.expect("presence").startsWith("presence CLOSED"));
        bob.logout();
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        assertThrows(AuthenticationException.class,
            () -> StandIn.login(iIMSessionFactory.class.getName(), host, "alice", "nope", null));
        // the command-line client ends after it
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            System.getProperty("java.class.path"), iimtalk.class.getName(), "-s", host, "-u", "alice", "-p", "nope").inheritIO().start();
        boolean ended = p.waitFor(30, TimeUnit.SECONDS);
        p.destroyForcibly();
        assertTrue(ended && p.exitValue() != 0);
    }

    /** A frame that holds a type outside the protocol is not read. */
    @Test
    void frameHoldingAnotherTypeIsRefused() throws Exception {
        ByteArrayOutputStream net = new ByteArrayOutputStream();
        CommandToNet c2n = new CommandToNet();
        c2n.sendCommand(new DataOutputStream(net), Command.create(Command.HELLO, "3.0", new File("a.txt")));
        assertThrows(InvalidClassException.class,
            () -> c2n.readCommand(new DataInputStream(new ByteArrayInputStream(net.toByteArray()))));
    }

    @Test
    void secondaryLoginOpensNoQueueAndLeavesPresenceAlone() throws Exception {
        Events b = new Events();
        iIMSession bob = StandIn.login(host, "bob", b);
        bob.subscribe("carol", b);
        b.expect("presence CLOSED");
        iIMSession probe = StandIn.login(iIMSecondarySessionFactory.class.getName(), host, "carol", "carol-pw", null);
        assertEquals("carol@localhost", probe.getPrincipal().getUID());
        Message m = bob.createMessage("carol");
        m.setContent("anyone?");
        bob.sendMessage(m, b);
        assertEquals("receipt carol@localhost 0", b.expect("receipt"));
        assertFalse(b.lines.toString().contains("presence"));
        probe.logout();
        bob.logout();
    }

    @Test
    void secondaryLoginOverSslAsksTheListenerAboutTheCertificate() throws Exception {
        File ks = new File(StandIn.dir, "keystore.jks");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
            "-genkeypair", "-alias", "iim", "-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", ks.getPath(),
            "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        assertEquals(0, p.waitFor());
        System.setProperty("javax.net.ssl.keyStore", ks.getPath());
        System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        String ssl = StandIn.start("--ssl");

        Events e = new Events();
        iIMSession s = StandIn.login(iIMSecureSecondarySessionFactory.class.getName(), ssl, "bob", "bob-pw", e);
        assertEquals("certificate CN=localhost", e.expect("certificate"));
        assertEquals("bob@localhost", s.getPrincipal().getUID());
        s.logout();

        e.trust = false;
        assertThrows(CollaborationException.class,
            () -> StandIn.login(iIMSecureSecondarySessionFactory.class.getName(), ssl, "bob", "bob-pw", e));
        e.expect("certificate");
    }
}
