package com.meltatra.im.stubs.iim;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.meltatra.im.client.api.iIMSession;
import com.sun.im.service.Message;
import com.sun.im.service.MessagePart;
import com.sun.im.service.Poll;

/** Messages between two users: receipts, read status, replies, URLs and attachments, polls. */
class MessageTest {

    static Events a = new Events(), b = new Events();
    static iIMSession alice, bob;

    @BeforeAll
    static void start() throws Exception {
        String host = StandIn.start();
        alice = StandIn.login(host, "alice", a);
        bob = StandIn.login(host, "bob", b);
    }

    @BeforeEach
    void forget() {
        a.lines.clear();
        b.lines.clear();
    }

    @AfterAll
    static void stop() {
        alice.logout();
        bob.logout();
    }

    @Test
    void messageGetsReceiptReadStatusAndReply() throws Exception {
        Message m = alice.createMessage("bob");
        m.setContent("lunch?");
        alice.sendMessage(m, a);
        assertEquals("receipt bob@localhost 1", a.expect("receipt"));
        assertEquals("message alice@localhost lunch?", b.expect("message"));
        b.message.sendStatus(17);
        assertEquals("receipt bob@localhost 17", a.expect("receipt"));
        Message r = bob.createMessage();
        r.setContent("yes");
        b.message.sendReply(r);
        assertEquals("reply Reply: yes", a.expect("reply"));
    }

    @Test
    void absentOrUnknownRecipientGivesReceiptZero() throws Exception {
        Message m = alice.createMessage("carol");
        m.addRecipient("nobody");
        m.setContent("hello?");
        alice.sendMessage(m, a);
        String r = a.expect("receipt") + a.expect("receipt");
        assertTrue(r.contains("carol@localhost 0") && r.contains("nobody@localhost 0"), r);
    }

    @Test
    void urlAndAttachmentArrive() throws Exception {
        Message m = alice.createMessage("bob");
        m.setContent("http://example.com/menu");
        m.setContentType("text/x-iim-url");
        alice.sendMessage(m, a);
        assertEquals("message alice@localhost http://example.com/menu", b.expect("message"));
        assertEquals("text/x-iim-url", b.message.getContentType());
        m = alice.createMessage("bob");
        m.setContent("http://example.com/wine");
        m.setContentType("text/x-iim-url");
        alice.sendMessage(m, null);
        assertEquals("message alice@localhost http://example.com/wine", b.expect("message"));

        m = alice.createMessage("bob");
        m.setContent("see notes");
        MessagePart p = m.newPart();
        p.setContent("a note".getBytes(), null);
        p.setContentName("notes.txt");
        m.addPart(p);
        alice.sendMessage(m, a);
        assertEquals("message alice@localhost see notes", b.expect("message"));
        MessagePart[] parts = b.message.getParts();
        assertEquals("notes.txt", parts[1].getContentName());
        assertEquals(6, parts[1].getSize());
    }

    @Test
    void pollAnswerComesBackAsTheResponseForm() throws Exception {
        Message m = alice.createMessage("bob");
        m.setContentType("application/x-iim-poll");
        m.setContent(new Poll("Tea or coffee?", new Vector(Arrays.asList("tea", "coffee")), false).toString());
        alice.sendMessage(m, a);
        b.expect("message");
        Poll p = new Poll(b.message.getContent());
        assertEquals("Tea or coffee?", p.getQuestion());
        assertEquals("coffee", p.getAnswer(1));
        Message r = bob.createMessage();
        r.setContent("coffee");
        b.message.sendReply(r);
        assertTrue(a.expect("reply").contains("<field var=\"question\"><value>coffee</value></field>"));
    }
}
