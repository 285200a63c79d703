/*
 * Covers two monitoring features. The first test runs the Monitor program in a child JVM against
 * an IIMServer on a local socket and a local SMTP server. The monitor reads credentials from stdin
 * and the mail server from ../config/iim.conf relative to its working directory sbin; it must log
 * in once and, after the socket is closed, mail an alert to the given address. The second test
 * starts a server with monitoring on, has alice join a room and speak, then reads the JMX URL the
 * server wrote under its var directory. It then checks that each conference statistics MBean
 * counts one completed transaction.
 */
package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.Test;
import org.subethamail.smtp.server.SMTPServer;

import com.meltatra.im.stubs.iim.IIMServer;

/**
 * The monitor, started as the README says with its default (iIM) session factory, logs in to the
 * iIM stand-in every period and mails an alert through iim.smtpserver once the service is gone.
 * A server with monitoring on counts its group chat requests.
 */
class MonitorTest {

    @Test
    void outageIsMailed() throws Exception {
        BlockingQueue<String> mails = new LinkedBlockingQueue<>();
        // Each mail received is queued as "to <recipients>" followed by the raw message, so
        // recipient, subject and body can all be checked.
        SMTPServer smtp = SMTPServer.port(0).bindAddress(InetAddress.getLoopbackAddress())
                .messageHandler((ctx, from, to, data) -> mails.add("to " + to + "\n" + new String(data, java.nio.charset.StandardCharsets.UTF_8))).build();
        smtp.start();
        CountDownLatch login = new CountDownLatch(1);
        // Overriding accept opens the latch on the first incoming connection, the sign that the
        // monitor has tried to log in.
        ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()) {
            public Socket accept() throws java.io.IOException {
                Socket s = super.accept();
                login.countDown();
                return s;
            }
        };
        // The account alice with password alice-pw matches the credentials later written to the
        // monitor's stdin.
        IIMServer iim = new IIMServer("localhost", new StringReader("alice=alice-pw,Alice Smith\n"));
        // serve runs on a daemon thread; closing ss later makes it throw, which is ignored, and
        // the daemon flag keeps it from holding the JVM open.
        Thread t = new Thread(() -> {
            try {
                iim.serve(ss);
            } catch (Exception e) {
                // the service is gone
            }
        });
        t.setDaemon(true);
        t.start();

        // the monitor reads the mail settings from ../config/iim.conf
        Path dir = TestServer.tempDir("im-monitor");
        Files.createDirectories(dir.resolve("config"));
        Files.createDirectories(dir.resolve("sbin"));
        Files.write(dir.resolve("config/iim.conf"), ("iim.smtpserver=127.0.0.1:" + smtp.getPortAllocated() + "\n").getBytes("UTF-8"));
        // This host:port pair is passed to the monitor and must appear in the alert subject.
        String service = "localhost:" + ss.getLocalPort();
        // --time 10 sets the period in seconds; working directory sbin makes ../config/iim.conf
        // resolve to the file written above.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), "com.meltatra.im.server.Monitor", "--server", service, "--mail", "ops@localhost", "--time", "10")
                .directory(dir.resolve("sbin").toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("monitor.log").toFile()).start();
        try {
            // Writing the credentials and then closing stdin lets the monitor read both lines and
            // reach end of input.
            p.getOutputStream().write("alice\nalice-pw\n".getBytes("UTF-8"));
            p.getOutputStream().close();
            // the first round (after the shortest period, 10 s) logs in; then the service goes away
            assertTrue(login.await(20, TimeUnit.SECONDS), "no login");
            // With the socket closed, the next round's connection fails, and the mail must report
            // a ConnectException.
            ss.close();
            // The 25 s wait covers more than two 10 s periods after the login.
            String mail = mails.poll(25, TimeUnit.SECONDS);
            assertNotNull(mail, "no alert mail");
            assertTrue(mail.startsWith("to ops@localhost") && mail.contains("Subject: IM server outage: " + service), mail);
            assertTrue(mail.contains("ConnectException"), mail);
        } finally {
            // The monitor and SMTP server are stopped in finally even when an assertion fails.
            p.destroy();
            p.waitFor();
            smtp.stop();
        }
    }

    @Test
    void roomJoinAndMessageAreCounted() throws Exception {
        int port = TestServer.freePort();
        Path var = TestServer.tempDir("im-monitored");
        // The var directory is a fresh temp dir, so the xmppd.jmx file read below is the one this
        // server wrote.
        try (ChildServer server = new ChildServer(port, "iim_server.monitor.enable=true", "iim.instancevardir=" + var);
             XmppClient a = XmppClient.login(port, "alice", "alice-pw")) {
            String url = null;
            // substring(18) drops the 18-character prefix "JMX_CONNECTOR_URL:" and keeps the URL.
            for (String line : Files.readAllLines(var.resolve("log/xmppd.jmx")))
                if (line.startsWith("JMX_CONNECTOR_URL:")) url = line.substring(18);
            a.send("<presence/>");
            MucTest.join(a, "counted", "al", "");
            MucTest.say(a, "counted", "hi");
            // Waiting for alice's own message to come back from the room makes sure the server
            // handled it before the counters are read.
            a.expect("<body>hi</body>");
            try (JMXConnector jmx = JMXConnectorFactory.connect(new JMXServiceURL(url))) {
                MBeanServerConnection mbs = jmx.getMBeanServerConnection();
                for (String service : new String[] {"conference_membership_service", "conference_message_service"}) {
                    ObjectName stats = new ObjectName("localhost:type=CMM_SERVICE_STATS,name=" + ObjectName.quote(service + "_stats"));
                    // Gives each counter up to 50 × 100 ms, about 5 s, to leave zero before the
                    // exact check of 1 (one join, one message).
                    for (int i = 0; (Long) mbs.getAttribute(stats, "TransactionsCompleted") == 0 && i < 50; i++)
                        Thread.sleep(100);
                    assertEquals(1L, mbs.getAttribute(stats, "TransactionsCompleted"), service);
                }
            }
        }
    }
}
