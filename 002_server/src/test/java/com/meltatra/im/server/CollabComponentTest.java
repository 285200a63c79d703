/*
 * Starts one extra server as a child JVM before the class's tests and stops it after them. Its
 * config, written here, turns on SSL with the shared key store and in-band registration, selects
 * the iim_text policy module with users in passwords.txt, and declares a component
 * calendar.localhost with its secret. The tests reach it through url: one drives a component
 * session and a user exchanging messages, the other changes a user's password.
 */
package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.im.service.AuthenticationException;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionFactory;
import com.sun.im.service.Message;
import com.sun.im.service.NotificationService;
import com.sun.im.service.xmpp.XMPPComponentSessionProvider;

/**
 * The collaboration library against a second server (a child process) whose config names a
 * component and keeps its users in passwords.txt, a realm that can change passwords.
 */
class CollabComponentTest {

    /**
     * Shared by all tests of the class, started once in start and destroyed in stop.
     */
    static Process server;
    /**
     * host:port of the child server, set only after its port has accepted a connection.
     */
    static String url;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        Path dir = TestServer.tempDir("im-component");
        Path conf = Files.createDirectories(dir.resolve("config"));
        Files.copy(TestServer.home.resolve("config/keystore.jks"), conf.resolve("keystore.jks"));
        Files.copy(TestServer.home.resolve("config/sslpassword.conf"), conf.resolve("sslpassword.conf"));
        // Each line is user:password:display name; only alice and bob exist on this server.
        Files.write(conf.resolve("passwords.txt"), "alice:alice-pw:Alice Archer\nbob:bob-pw:Bob Baker\n".getBytes("UTF-8"));
        int port = TestServer.freePort();
        Files.write(conf.resolve("iim.conf"), ("iim.instancedir=" + dir + "\niim.instancevardir=" + dir.resolve("var")
                + "\niim_server.domainname=localhost\niim_server.port=127.0.0.1:" + port
                + "\niim_mux.serverport=127.0.0.1:" + TestServer.freePort()
                + "\niim.policy.modules=iim_text\niim.register.enable=true"
                + "\niim_server.usessl=true\niim_server.sslkeystore=keystore.jks"
                + "\niim_server.components=calendar\niim_server.component.calendar.jid=calendar.localhost"
                + "\niim_server.component.calendar.password=secret\n").getBytes("UTF-8"));
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), "com.meltatra.im.server.NMS", "-c", conf.resolve("iim.conf").toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile()).start();
        // Polls the client port every 100 ms for up to 301 attempts, about 30 s, and fails at once
        // if the child JVM has exited.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (i == 300 || !server.isAlive()) fail("second server did not start");
                Thread.sleep(100);
            }
        }
        url = "127.0.0.1:" + port;
    }

    @AfterAll
    static void stop() throws Exception {
        server.destroy();
        server.waitFor();
    }

    static CollaborationSession login(String user, String password, Collab l) throws Exception {
        // Same as Collab.login but against this child server instead of TestServer.
        System.clearProperty("com.sun.im.service.CollaborationSessionFactory");
        return new CollaborationSessionFactory().getSession(url, user, password, l);
    }

    /** A component logs in with its secret, gets a user's message and answers it; a wrong secret is refused. */
    @Test
    void componentSessionReceivesAndAnswers() throws Exception {
        Collab c = new Collab(), a = new Collab();
        // The component authenticates with its JID and the secret from the config rather than a
        // user name; its principal is the bare component JID.
        CollaborationSession component = new XMPPComponentSessionProvider().getSession(url, "calendar.localhost", "secret", c);
        assertEquals("calendar.localhost", component.getPrincipal().getUID());
        // Notification is opened on both sessions before any message is sent, so incoming messages
        // reach the listeners' onMessage.
        component.accessService("notification");
        CollaborationSession alice = login("alice", "alice-pw", a);
        alice.accessService("notification");

        NotificationService n = alice.getNotificationService();
        Message m = n.createMessage("calendar.localhost");
        m.setContent("remind me");
        n.sendMessage(m, null);
        // The component sees alice's bare JID as originator; its answer reaches her with
        // calendar.localhost as sender.
        assertEquals("message alice@localhost remind me", c.expect("message"));
        Message r = component.getNotificationService().createMessage("alice@localhost");
        r.setContent("at 3");
        component.getNotificationService().sendMessage(r, null);
        assertEquals("message calendar.localhost at 3", a.expect("message"));
        alice.logout();
        component.logout();

        // A fresh listener for the refused attempt keeps its lines out of c.
        assertThrows(AuthenticationException.class,
                () -> new XMPPComponentSessionProvider().getSession(url, "calendar.localhost", "wrong", new Collab()));
    }

    /** A user of the text realm changes the password; the old one is refused afterwards. */
    @Test
    void passwordChange() throws Exception {
        Collab l = new Collab();
        CollaborationSession s = login("bob", "bob-pw", l);
        // The change is reported through the registration listener, hence the updated line.
        s.changePassword("bob-new", l);
        assertEquals("updated", l.expect("updated"));
        s.logout();
        // Only this test logs bob in on the child server, so his changed password does not affect
        // the other test.
        assertThrows(AuthenticationException.class, () -> login("bob", "bob-pw", new Collab()));
        login("bob", "bob-new", new Collab()).logout();
    }
}
