/*
 * Tests archiving end to end by running three servers and watching what they produce. A loopback
 * SMTP server collects each delivered mail into a shared list, a search HTTP server writes its
 * documents to a file, and a child IM server is set up to archive to both. XMPP clients then drive
 * chats, rooms, news, polls and offline messages on that server. The helpers mail and file wait up
 * to ten seconds for matching output. mail removes each mail it matches, so one test's mails
 * cannot satisfy a later check.
 */
package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.subethamail.smtp.MessageHandler;
import org.subethamail.smtp.server.SMTPServer;

import com.meltatra.im.stubs.search.SearchServer;
import com.sun.net.httpserver.HttpServer;

/**
 * Archiving and mail, on a child server that archives to mail (EmailIMArchive) and to the portal
 * search stand-in (IMPSArchive) through a loopback SMTP server, and on one with the default
 * provider (ExampleArchiveProvider).
 */
class ArchiveTest {

    /**
     * Each entry holds the envelope recipients as "RCPT address" lines, followed by the raw
     * message text. The list's own monitor guards all access, and notifyAll on it wakes a waiting
     * mail call.
     */
    static final List<String> mails = new ArrayList<>();
    static SMTPServer smtp;
    static HttpServer search;
    static Path dir;
    static int port;
    static ChildServer server;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port, and getPortAllocated later passes the real
        // port into the IM server's settings. A new handler is created for each message, so m
        // gathers the recipients of that one message only.
        smtp = SMTPServer.port(0).bindAddress(InetAddress.getLoopbackAddress()).messageHandlerFactory(ctx -> new MessageHandler() {
            final StringBuilder m = new StringBuilder();
            public void from(String from) {
            }
            public void recipient(String to) {
                m.append("RCPT ").append(to).append('\n');
            }
            public String data(InputStream in) throws IOException {
                synchronized (mails) {
                    // The message is appended after the recipient lines. This lets a pattern
                    // starting with ^RCPT check the envelope order before it checks the headers.
                    mails.add(m.append(new String(in.readAllBytes(), StandardCharsets.UTF_8)).toString());
                    mails.notifyAll();
                }
                return null;
            }
            public void done() {
            }
        }).build();
        smtp.start();
        dir = TestServer.tempDir("im-archive");
        // The search server stores what it receives in search.soif under the test directory. The
        // poll test reads that file to see what was submitted.
        search = SearchServer.start(0, dir.resolve("search.soif").toString());
        port = TestServer.freePort();
        // The shared server lists both archive providers and points them at the loopback SMTP port
        // and the search server's URL. Every test except the default-provider one uses this
        // server.
        server = new ChildServer(port, "iim_server.msg_archive=true",
                "iim_server.msg_archive.provider=com.meltatra.im.server.EmailIMArchive,com.meltatra.im.server.IMPSArchive",
                "iim.smtpserver=127.0.0.1:" + smtp.getPortAllocated(), "iim_arch.admin.email=archivist@localhost",
                "iim_arch.portal.search=http://127.0.0.1:" + search.getAddress().getPort() + "/portal/search",
                "iim_arch.submit_timer=1");
    }

    @AfterAll
    static void stop() throws Exception {
        // The IM server is closed before the mail and search servers it reports to.
        server.close();
        search.stop(0);
        smtp.stop();
    }

    /** A logged-in user whose initial presence the server has taken (an IQ answered after it). */
    static XmppClient online(int port, String user) throws Exception {
        // Every test user logs in with its name followed by "-pw" as the password.
        XmppClient c = XmppClient.login(port, user, user + "-pw");
        c.send("<presence/><iq type='get' id='r0'><query xmlns='jabber:iq:roster'/></iq>");
        c.expect("<iq[^>]*id=.r0.");
        return c;
    }

    /** Waits for a mail (envelope recipients, then the message) that matches; takes it from the inbox. */
    static String mail(String regex) throws Exception {
        // DOTALL lets "." cross line breaks, so one pattern can span recipients, headers and body.
        Pattern p = Pattern.compile(regex, Pattern.DOTALL);
        long end = System.currentTimeMillis() + 10000;
        synchronized (mails) {
            // Each pass rescans the whole list, then waits for the time left. left is always
            // positive when wait is called, because a value of zero or less throws first. For
            // example, with 3 seconds left the wait lasts at most 3000 ms. A wakeup that finds no
            // match simply rescans.
            for (long left; ; mails.wait(left)) {
                for (Iterator<String> i = mails.iterator(); i.hasNext();) {
                    String m = i.next();
                    if (p.matcher(m).find()) {
                        i.remove();
                        return m;
                    }
                }
                if ((left = end - System.currentTimeMillis()) <= 0) throw new AssertionError("no mail " + regex + " in " + mails);
            }
        }
    }

    /** Waits until the file holds text that matches. */
    static String file(Path f, String regex) throws Exception {
        Pattern p = Pattern.compile(regex, Pattern.DOTALL);
        String s = "";
        // The file is polled every 200 ms until the deadline. The existence check covers a
        // provider that has not created the file yet. s keeps the last contents read so the
        // failure message can show them.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            if (Files.exists(f) && p.matcher(s = new String(Files.readAllBytes(f), StandardCharsets.UTF_8)).find()) return s;
        }
        throw new AssertionError("no " + regex + " in " + f + ": " + s);
    }

    @Test
    void defaultProviderAppendsMessagesAndEventsToItsFile() throws Exception {
        // This test runs its own server with the default provider, which writes to the file named
        // by msg_archive.url. The shared server's settings are left untouched.
        Path log = dir.resolve("msg.log");
        int port = TestServer.freePort();
        try (ChildServer example = new ChildServer(port, "iim_server.msg_archive=true", "iim_server.msg_archive.url=" + log);
             XmppClient a = online(port, "alice"); XmppClient b = online(port, "bob")) {
            a.send("<message to='bob@localhost' id='m1'><subject>Plan</subject><body>hello bob</body></message>");
            a.send("<message to='bob@localhost' type='chat'><thread>t1</thread><body>quick one</body></message>");
            // This waits for the second message's record, which ends with CRLF "." CRLF. The
            // assertions below then expect the login and the first message to be in the file
            // already.
            String s = file(log, "MESSAGE\\(alice@localhost <uid=alice,ou=people,dc=localhost>,t1\\).*?quick one\r\n\\.\r\n");
            assertTrue(s.contains(" LOGIN(bob@localhost <uid=bob,ou=people,dc=localhost>)\r\n.\r\n"), s);
            assertTrue(s.contains("From: alice@localhost\r\nTo: bob@localhost\r\nMessage-Id: m1\r\nSubject: Plan\r\n"), s);
            assertTrue(s.contains("Content-type: text/plain\r\nhello bob\r\n.\r\n"), s);
        }
    }

    static void chat(XmppClient from, XmppClient to, String toUser, String body) throws Exception {
        from.send("<message to='" + toUser + "@localhost' type='chat'><thread>t2</thread><body>" + body + "</body></message>");
        to.expect(body);
    }

    @Test
    void chatAndConferenceAreMailedToTheirParticipantsAndTheAdmins() throws Exception {
        try (XmppClient a = online(port, "alice"); XmppClient b = online(port, "bob")) {
            // Each chat call waits for delivery before the next message is sent, so the record's
            // three lines follow a known order.
            chat(a, b, "bob", "see you at noon");
            chat(b, a, "alice", "where at");
            chat(a, b, "bob", "the lobby");
            // closing the chat ends its record: one mail, its lines in order; the partner is
            // addressed, the originator copied, the admin a blind copy
            a.send("<message to='bob@localhost' type='chat'><thread>t2</thread><gone xmlns='http://jabber.org/protocol/chatstates'/></message>");
            mail("^RCPT bob@localhost\nRCPT alice@localhost\nRCPT archivist@localhost\n.*From: Alice Archer <alice@localhost>\r\n"
                    + "To: bob@localhost\r\nCc: alice@localhost\r\n.*\r\n\r\nAlice Archer [0-9:]{8} : see you at noon\r\n"
                    + "Bob Baker [0-9:]{8} : where at\r\nAlice Archer [0-9:]{8} : the lobby\r\n");

            // a persistent room's record, with its messages, goes from its owner to the admins when the last one has left
            MucTest.join(a, "team", "al", "");
            // The owner form makes the room persistent. Only a persistent room's record is mailed
            // once the last occupant leaves.
            MucTest.owner(a, "o1", "team", "set", MucTest.submit("persistentroom", "1", "roomname", "Team"));
            MucTest.join(b, "team", "bo", "");
            MucTest.say(a, "team", "agenda first");
            b.expect("agenda first");
            MucTest.say(b, "team", "fine by me");
            a.expect("fine by me");
            // bob leaves first, so alice is the last to leave and the room's record is sent from
            // her.
            b.send("<presence to='team@muc.localhost/bo' type='unavailable'/>");
            a.send("<presence to='team@muc.localhost/al' type='unavailable'/>");
            mail("^RCPT archivist@localhost\nReceived.*From: Alice Archer <alice@localhost>\r\n.*Subject: Team\r\n"
                    + ".*Alice Archer [0-9:]{8} : agenda first\r\nBob Baker [0-9:]{8} : fine by me\r\n");
            synchronized (mails) {
                // The earlier chat mail was removed when it matched. Any "the lobby" still in the
                // list would therefore be a second mail for the same chat.
                assertFalse(mails.toString().contains("the lobby"), "a second mail of the chat: " + mails);
            }
        }
    }

    @Test
    void newsPostIsMailedFromItsPublisher() throws Exception {
        // sysTopicsAdd.acl, containing u:alice, is written into the server home before alice tries
        // to create the node.
        Files.write(Files.createDirectories(server.home.resolve("config/acls")).resolve("sysTopicsAdd.acl"), "u:alice\n".getBytes());
        try (XmppClient a = online(port, "alice")) {
            for (String q : new String[] {"<create node='launch'/>", "<publish node='launch'><item id='i1'><message>"
                    + "<subject>Launch</subject><body>we ship friday</body></message></item></publish>"}) {
                a.send("<iq type='set' id='n' to='pubsub.localhost'><pubsub xmlns='http://jabber.org/protocol/pubsub'>" + q + "</pubsub></iq>");
                // The pattern accepts both a self-closing reply and one with content. Both the
                // create and the publish step must answer with a result.
                assertTrue(a.expect("<iq[^>]*id=.n.[^>]*(/>|>.*?</iq>)").contains("result"));
            }
            mail("^RCPT archivist@localhost\n.*From: Alice Archer <alice@localhost>\r\n.*Subject: Launch\r\n.*we ship friday");
            // an item with its own payload, not a message: archived with the text in it
            a.send("<iq type='set' id='e' to='pubsub.localhost'><pubsub xmlns='http://jabber.org/protocol/pubsub'><publish node='launch'>"
                    + "<item id='i2'><entry xmlns='urn:example'><title>canteen</title> closes early</entry></item></publish></pubsub></iq>");
            mail("^RCPT archivist@localhost\n.*From: Alice Archer <alice@localhost>\r\n.*canteen closes early");
        }
    }

    /** The poll goes to the search server; a second server, which has not seen it, reads it back for the answer. */
    @Test
    void pollIsSubmittedToTheSearchServerAndReadBackForItsAnswer() throws Exception {
        Path soif = dir.resolve("search.soif");
        // The pattern matches a document header whose scope contains Poll.poll-1 followed by
        // digits. The negative lookahead then consumes text only up to a line starting with "}",
        // so a match never runs into the next document.
        String doc = "@DOCUMENT \\{ \\S*scope=Poll\\.poll-1\\.\\d+\n(?:(?!\n\\}).)*";
        try (XmppClient a = online(port, "alice"); XmppClient b = online(port, "bob")) {
            a.send("<message to='bob@localhost' id='p1'><x xmlns='jabber:x:data' type='form'><field var='id' type='hidden'><value>poll-1</value></field>"
                    + "<field var='question' type='list-single' label='Lunch at noon?'><option label='yes'><value>yes</value></option>"
                    + "<option label='no'><value>no</value></option></field></x></message>");
            b.expect("Lunch at noon");
            file(soif, doc + "%poll_question%<br>Lunch at noon\\?");
        }
        int port2 = TestServer.freePort();
        // The second server archives only to the search server. It never saw the poll, so it must
        // read it back from the search server to record bob's answer.
        try (ChildServer second = new ChildServer(port2, "iim_server.msg_archive=true",
                "iim_server.msg_archive.provider=com.meltatra.im.server.IMPSArchive", "iim_arch.submit_timer=1",
                "iim_arch.portal.search=http://127.0.0.1:" + search.getAddress().getPort() + "/portal/search");
             XmppClient a = online(port2, "alice"); XmppClient b = online(port2, "bob")) {
            b.send("<message to='alice@localhost' id='p2'><x xmlns='jabber:x:data' type='submit'><field var='id'><value>poll-1</value></field>"
                    + "<field var='question'><value>yes</value></field></x></message>");
            String s = file(soif, doc + "Bob Baker\\{0\\}replied%yes");
            Matcher m = Pattern.compile(doc, Pattern.DOTALL).matcher(s);
            // A first find followed by a failed second find proves there is exactly one document
            // for poll-1. The answer updated the existing document instead of adding another.
            assertTrue(m.find() && !m.find(), s);  // one document, updated
            // as read back, without its scope keyword (and no "null" in its place)
            assertTrue(s.matches("(?s).*\nKeywords\\{\\d+\\}:\t\\[[^\n]*\\] Lunch at noon\\? \\[Alice Archer\\]\n.*"), s);
        }
    }

    @Test
    void messageToAnOfflineUserIsForwardedByMail() throws Exception {
        try (XmppClient b = online(port, "bob")) {
            // These private properties turn on mail forwarding for bob and give the address his
            // offline messages are sent to.
            b.send("<iq type='set' id='p1'><query xmlns='jabber:iq:private'><sunmsgr xmlns='sun:xmpp:properties'>"
                    + "<property name='forward.email'><value>true</value></property>"
                    + "<property name='forward.email.addr'><value>bob.mobile@example.com</value></property></sunmsgr></query></iq>");
            b.expect("<iq[^>]*id=.p1.");
        }
        try (XmppClient a = online(port, "alice")) {
            // the answer to an IQ behind the message: the message is mailed and stored for bob by then
            a.send("<message to='bob@localhost' id='f1'><subject>Lunch</subject><body>at noon?</body></message>"
                    + "<iq type='get' id='f2'><query xmlns='jabber:iq:roster'/></iq>");
            a.expect("<iq[^>]*id=.f2.");
            mail("^RCPT bob.mobile@example.com\n.*From: Alice Archer <alice@localhost>\r\n.*Subject: Lunch\r\n.*\r\n\r\nat noon\\?");
        }
        // the stored message may come before the answer to an IQ behind the presence (online() would drop it)
        try (XmppClient b = XmppClient.login(port, "bob", "bob-pw")) {
            b.send("<presence/>");
            // The stored message has to arrive after a plain presence for bob to see it.
            b.expect("<message[^>]*id=.f1.*?at noon\\?");
        }
    }
}
