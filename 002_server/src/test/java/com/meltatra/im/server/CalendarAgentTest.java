/*
 * Runs the calendar agent end to end. An in-memory ActiveMQ broker listens on a loopback port, a
 * child server declares the agent as a component, and the agent runs as its own JVM from a config
 * that points it at both. The test publishes the same calendar event twice to the calendar.alarm
 * topic, with a different calendar id each time. It checks that each becomes a chat message with a
 * VCALENDAR part: one is delivered live to a user who is online, and the other is held for a user
 * who logs in later. The finally block stops the agent process and the broker.
 */
package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.Test;

/**
 * The calendar agent (JMSManager) in a child JVM: a component of a child server, subscribed to
 * the topics of an embedded broker.
 */
class CalendarAgentTest {

    @Test
    void calendarNotificationReachesTheUserNowOrAtLogin() throws Exception {
        BrokerService broker = new BrokerService();
        // Without persistence or JMX the broker lives only in this JVM's memory and writes no
        // store to disk.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        // Port 0 asks for any free port; the returned connect string is the one address given both
        // to the agent's config and to the producer's connection factory below.
        String url = broker.addConnector("tcp://127.0.0.1:0").getPublishableConnectString();
        broker.start();
        Path dir = TestServer.tempDir("im-agent");
        Path conf = dir.resolve("iim.conf");
        int port = TestServer.freePort();
        // The same component JID and secret go to the child server's settings and into the agent's
        // config file, so both sides name the component alike.
        String[] component = {"iim_server.components=agent-calendar",
            "iim_server.component.agent-calendar.jid=agent-calendar.localhost", "iim_server.component.agent-calendar.password=s3"};
        // The agent's settings sit under the agent-calendar prefix: the server's client address
        // and the broker URL, plus the domain; the lines are joined with newlines and written as
        // UTF-8.
        Files.write(conf, (String.join("\n", component) + "\niim_server.domainname=localhost\niim_agent.agent-calendar.server=127.0.0.1:"
                + port + "\niim_agent.agent-calendar.broker=" + url + "\n").getBytes("UTF-8"));
        Process agent = null;
        // ChildServer's constructor returns only once the client port accepts connections, so the
        // agent is started against a listening server.
        try (ChildServer server = new ChildServer(port, component)) {
            agent = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                    System.getProperty("java.class.path"), JMSManager.class.getName(), "-c", conf.toString())
                    .redirectErrorStream(true).redirectOutput(dir.resolve("agent.log").toFile()).start();
            // Publishing waits for the agent's startup line, because a topic delivers only to
            // subscribers present when a message is sent.
            ArchiveTest.file(dir.resolve("agent.log"), "calendar agent started");

            // Times use the basic UTC form with a literal T and Z; the event starts now and ends
            // 3600000 ms, one hour, later.
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            String event = "<?xml version='1.0'?><calendar><event><uid>4711</uid><dtstart>" + f.format(new Date())
                    + "</dtstart><dtend>" + f.format(new Date(System.currentTimeMillis() + 3600000)) + "</dtend>"
                    + "<summary>Team meeting</summary></event></calendar>";
            Connection c = new ActiveMQConnectionFactory(url).createConnection();
            Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageProducer topic = s.createProducer(s.createTopic("calendar.alarm"));
            // The pattern requires a message from the component's JID with the
            // calendar.alarm.event subject and a text/calendar part at index 1 that starts with
            // BEGIN:VCALENDAR. The tempered (?!</part>) group keeps the summary match inside that
            // part.
            String reminder = "<message from=\"agent-calendar.localhost\"[^>]*><subject>calendar.alarm.event</subject>"
                    + ".*?<part xmlns=\"collab:message\" index=\"1\" type=\"text/calendar\">BEGIN:VCALENDAR\r?\n"
                    + "(?:(?!</part>).)*SUMMARY:Team meeting.*?</message>";
            try (XmppClient b = ArchiveTest.online(port, "bob")) {
                for (String calid : new String[] {"carol:work", "bob"}) {  // one agent, one stream: carol's goes first
                    TextMessage m = s.createTextMessage(event);
                    // Both messages carry the same event text and differ only in the calid
                    // property, which decides whose reminder each becomes.
                    m.setStringProperty("calid", calid);
                    topic.send(m);
                }
                // bob is online when the events go out, so his reminder is matched live on this
                // stream; the matched text must not contain the word component.
                assertFalse(b.expect(reminder).contains("component"));
            }
            // the stored reminder may come before the answer to an IQ behind the presence (online() would drop it)
            try (XmppClient ca = XmppClient.login(port, "carol", "carol-pw")) {
                ca.send("<presence/>");
                assertFalse(ca.expect(reminder).contains("component"));
            }
            c.close();
        } finally {
            // agent stays null if anything failed before the process started; destroy ends the
            // child JVM so it does not outlive the test.
            if (agent != null) agent.destroy();
            broker.stop();
        }
    }
}
