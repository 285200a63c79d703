/*
 * Starts a second server process with a config written from scratch. Its users come from a text
 * password file, and its log and monitor files go under a temporary directory. The tests then
 * check SASL PLAIN and digest logins against that file, and the JMX counters of the monitor. The
 * shared server is started first, only so its keystore and SSL password file can be copied. The
 * toChild and back pair sets TestServer.port to the child's port for each test and restores it
 * afterwards, so the clients built inside a test run in that window.
 */
package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A second server process with its own config: users from the password file (iim_text), the log
 * in the file the config names, and the monitor on.
 */
class PasswordFileServerTest {

    static Path dir;
    static Process server;
    static int port;
    /**
     * Holds the shared server's port while a test points TestServer.port at the child.
     */
    static int saved;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        dir = TestServer.tempDir("im-text");
        Path conf = Files.createDirectories(dir.resolve("config"));
        // The config below turns on SSL with keystore.jks, so both files must be in the child's
        // config directory before it starts.
        for (String f : new String[] {"keystore.jks", "sslpassword.conf"})
            Files.copy(TestServer.home.resolve("config").resolve(f), conf.resolve(f));
        // The file holds one user, dave. The line starting with # names the field order
        // uid:password:display name.
        Files.write(conf.resolve("passwords.txt"), "# uid:password:display name\ndave:dave-pw:Dave Doe\n".getBytes("UTF-8"));
        port = TestServer.freePort();
        // iim_text is the only policy module, so users come from passwords.txt. The mux server
        // port gets its own free port so it does not clash with the shared server's. The log path
        // puts xmppd.log under var/log, the same directory the monitor test reads xmppd.jmx from.
        Files.write(conf.resolve("iim.conf"), ("iim.instancedir=" + dir + "\niim.instancevardir=" + dir.resolve("var")
                + "\niim_server.domainname=localhost\niim_server.port=127.0.0.1:" + port
                + "\niim_mux.serverport=127.0.0.1:" + TestServer.freePort()
                + "\niim_server.usessl=true\niim_server.sslkeystore=keystore.jks\niim.policy.modules=iim_text"
                + "\niim_server.logfile=" + dir.resolve("var/log/xmppd.log") + "\niim_server.monitor.enable=true\n").getBytes("UTF-8"));
        // Runs with the test's own JVM and classpath. Output and errors both go to console.txt,
        // which is where to look when the start fails.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), "com.meltatra.im.server.NMS", "-c", conf.resolve("iim.conf").toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("console.txt").toFile()).start();
        // Polls the port every 100 ms. At i == 300 it gives up after about 30 seconds, and a
        // process that has already exited fails at once instead of waiting out the time.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (i == 300 || !server.isAlive()) fail("server did not start");
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stop() throws Exception {
        server.destroy();
        // Waits for the process to end so it is gone before the test run moves on.
        server.waitFor();
    }

    @BeforeEach
    void toChild() {
        saved = TestServer.port;
        TestServer.port = port;
    }

    @AfterEach
    void back() {
        TestServer.port = saved;
    }

    /** A TLS stream, ready for SASL. */
    static XmppClient tls() throws Exception {
        // Opens a stream, upgrades it with STARTTLS and opens a new stream over TLS. XMPP needs a
        // fresh stream header after TLS before SASL can start.
        XmppClient c = new XmppClient();
        c.open();
        c.startTls();
        c.open();
        return c;
    }

    /** A wrong password and a user of the directory but not of the file are refused; the same stream then logs in. */
    @Test
    void passwordFileUserLogsInAndTheLogFileGetsTheServersLines() throws Exception {
        try (XmppClient c = tls()) {
            assertTrue(c.saslPlain("dave", "nope").contains("not-authorized"));
            // alice is a user of the shared server's directory but not of passwords.txt, so this
            // realm refuses her. All three attempts run on one stream, which shows that a refusal
            // leaves the stream usable.
            assertTrue(c.saslPlain("alice", "alice-pw").contains("not-authorized"));
            assertTrue(c.saslPlain("dave", "dave-pw").startsWith("<success"));
        }
        // Read only after the session has closed. The line naming PasswordFileRealm shows that the
        // realm selected by iim_text was loaded.
        String log = new String(Files.readAllBytes(dir.resolve("var/log/xmppd.log")), "UTF-8");
        assertTrue(log.contains("Loaded realm: com.meltatra.im.server.PasswordFileRealm"), log);
    }

    /** jabber:iq:auth with a digest, the hex SHA-1 of the stream id and the password from the file. */
    @Test
    void jabberIqAuthTakesADigest() throws Exception {
        try (XmppClient c = new XmppClient()) {
            c.open();
            c.startTls();
            // Reopens the stream by hand instead of calling tls(), because the test needs the id
            // attribute of the server's stream header.
            c.send("<stream:stream to='localhost' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
            // Pulls out the id value whether it is quoted with ' or ". (?s) lets .* span line
            // breaks. For example, a header with id='abc123' yields abc123.
            String id = c.expect("<stream:stream[^>]*>").replaceAll("(?s).* id=.([^'\"]+).*", "$1");
            c.expect("</stream:features>");
            StringBuilder hex = new StringBuilder();
            // The digest hashes the stream id followed directly by the password, with no
            // separator. Each of the 20 SHA-1 bytes becomes two lowercase hex digits, 40
            // characters in all.
            for (byte b : MessageDigest.getInstance("SHA-1").digest((id + "dave-pw").getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            c.send("<iq type='set' id='d1'><query xmlns='jabber:iq:auth'><username>dave</username><resource>r</resource><digest>"
                    + hex + "</digest></query></iq>");
            assertTrue(c.expect("<iq[^>]*id=.d1.[^>]*>").contains("result"));
        }
    }

    /** The logins' transactions, read back over JMX at the address of the monitor's port file. */
    @Test
    void monitorCountsTheLoginTransactions() throws Exception {
        String key = null, url = null;
        // Lines have the form KEY:value. substring(12) and substring(18) skip exactly
        // "CONTEXT_KEY:" and "JMX_CONNECTOR_URL:".
        for (String line : Files.readAllLines(dir.resolve("var/log/xmppd.jmx"))) {
            if (line.startsWith("CONTEXT_KEY:")) key = line.substring(12);
            if (line.startsWith("JMX_CONNECTOR_URL:")) url = line.substring(18);
        }
        try (JMXConnector jmx = JMXConnectorFactory.connect(new JMXServiceURL(url)); XmppClient c = tls()) {
            MBeanServerConnection mbs = jmx.getMBeanServerConnection();
            ObjectName auth = new ObjectName(key + ":type=CMM_SERVICE_STATS,name=" + ObjectName.quote("authentication_service_stats"));
            // The counters are read before the logins as a baseline, because earlier tests of this
            // class may already have been counted.
            long done = (Long) mbs.getAttribute(auth, "TransactionsCompleted");
            long refused = (Long) mbs.getAttribute(auth, "TransactionsRefused");
            c.saslPlain("dave", "nope");
            c.saslPlain("dave", "dave-pw");
            // Waits up to 5 seconds (50 tries of 100 ms) for the completed count to move, since
            // the counter may change after the client has its answer.
            for (int i = 0; (Long) mbs.getAttribute(auth, "TransactionsCompleted") == done && i < 50; i++)
                Thread.sleep(100);
            assertEquals(done + 1, mbs.getAttribute(auth, "TransactionsCompleted"));
            assertEquals(refused + 1, mbs.getAttribute(auth, "TransactionsRefused"));
            // No active transaction is left once both logins have been answered.
            assertEquals(0L, mbs.getAttribute(auth, "TransactionsActive"));
        }
    }
}
