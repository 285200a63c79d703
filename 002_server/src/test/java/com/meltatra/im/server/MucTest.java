/*
 * Tests the group chat service at muc.localhost with logged-in clients that send raw stanzas and
 * match the replies with regular expressions. Small helpers build the stanzas: online sends the
 * initial presence, join enters a room under a nick, iq with its admin and owner forms sends a
 * query and waits for the reply with the same id, and submit builds a room configuration form. All
 * tests share one server started once per class, and each test uses its own room name so that
 * rooms left over from other tests do not interfere. The last test also starts a second server
 * process on the same storage and points the shared port at it for a while.
 */
package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Group chat rooms on muc.localhost: join, messages, history, owner and admin requests, storage, discovery. */
class MucTest {

    static final String MUC = "@muc.localhost";

    @BeforeAll
    static void server() throws Exception {
        TestServer.start();
    }

    /** A logged-in user who has sent its initial presence (the room only talks to available sessions). */
    static XmppClient online(String user) throws Exception {
        XmppClient c = XmppClient.login(user, user + "-pw");
        c.send("<presence/>");
        return c;
    }

    /** Joins a room; returns what came in up to the user's own presence (status 110). */
    static String join(XmppClient c, String room, String nick, String x) throws Exception {
        c.send("<presence to='" + room + MUC + "/" + nick + "'><x xmlns='http://jabber.org/protocol/muc'>" + x + "</x></presence>");
        // The tempered part (?:(?!</presence>).)* keeps the search for code 110 inside that one
        // presence, so a 110 in a later stanza cannot complete the match.
        return c.expect("<presence.*?from=." + room + MUC + "/" + nick + ".(?:(?!</presence>).)*code=.110.*?</presence>");
    }

    static void say(XmppClient c, String room, String body) throws Exception {
        c.send("<message to='" + room + MUC + "' type='groupchat'><body>" + body + "</body></message>");
    }

    static String iq(XmppClient c, String id, String to, String type, String ns, String query) throws Exception {
        c.send("<iq id='" + id + "' to='" + to + "' type='" + type + "'><query xmlns='" + ns + "'>" + query + "</query></iq>");
        // The pattern takes either a self-closing reply or a full element up to its </iq>; [^>]*
        // keeps the id match inside the opening tag.
        return c.expect("<iq[^>]*id=." + id + ".[^>]*(/>|>.*?</iq>)");
    }

    static String admin(XmppClient c, String id, String room, String item) throws Exception {
        return iq(c, id, room + MUC, "set", "http://jabber.org/protocol/muc#admin", item);
    }

    static String owner(XmppClient c, String id, String room, String type, String form) throws Exception {
        return iq(c, id, room + MUC, type, "http://jabber.org/protocol/muc#owner", form);
    }

    /**
     * Takes name and value pairs: submit("membersonly", "1") gives one field
     * muc#roomconfig_membersonly with value 1. An odd count throws at fields[i + 1].
     */
    static String submit(String... fields) {
        StringBuilder f = new StringBuilder("<x xmlns='jabber:x:data' type='submit'>");
        for (int i = 0; i < fields.length; i += 2)
            f.append("<field var='muc#roomconfig_").append(fields[i]).append("'><value>").append(fields[i + 1]).append("</value></field>");
        return f.append("</x>").toString();
    }

    @Test
    void twoUsersCreateJoinAndExchangeMessages() throws Exception {
        try (XmppClient a = online("alice"); XmppClient b = online("bob")) {
            // Status 201 means the room was created by this join, which makes alice its owner.
            assertTrue(join(a, "talk", "al", "").contains("code=\"201\""));
            String jb = join(b, "talk", "bo", "");
            // The text bob's join returns holds the presence of the occupant already in the room,
            // sent before his own.
            assertTrue(jb.contains("from=\"talk@muc.localhost/al\""), jb);
            a.expect("<presence[^>]*from=.talk@muc.localhost/bo.");
            say(a, "talk", "hi bob");
            b.expect("<message[^>]*type=.groupchat.[^>]*from=.talk@muc.localhost/al.[^>]*><body>hi bob</body>");
            say(b, "talk", "hi alice");
            a.expect("<message[^>]*from=.talk@muc.localhost/bo.[^>]*><body>hi alice</body>");
            // A chat message to room/nick reaches bob from alice's room JID, not from her real
            // JID.
            a.send("<message to='talk@muc.localhost/bo' type='chat'><body>psst</body></message>");
            b.expect("<message[^>]*from=.talk@muc.localhost/al.[^>]*><body>psst</body>");
            // Taking a nick that is already in use must be refused with conflict.
            b.send("<presence to='talk@muc.localhost/al'/>");
            b.expect("<presence[^>]*type=.error.*?conflict");
        }
    }

    @Test
    void lateJoinerGetsTheHistoryItAsksFor() throws Exception {
        try (XmppClient a = online("alice"); XmppClient c = online("carol")) {
            join(a, "hist", "al", "");
            say(a, "hist", "one");
            say(a, "hist", "two");
            // Waiting for the echo of "two" makes sure both messages are in the room's history
            // before carol joins.
            a.expect("<body>two</body>");
            // maxstanzas='1' asks for only the last message, so the first message carol gets must
            // be "two" with a delay element.
            c.send("<presence to='hist" + MUC + "/ca'><x xmlns='http://jabber.org/protocol/muc'><history maxstanzas='1'/></x></presence>");
            String first = c.expect("<message.*?</message>");
            assertTrue(first.matches("(?s).*from=.hist@muc.localhost/al.[^>]*><body>two</body><x xmlns=.jabber:x:delay.*"), first);
        }
    }

    @Test
    void ownerChangesTheConfigurationAndARole() throws Exception {
        try (XmppClient a = online("alice"); XmppClient b = online("bob"); XmppClient c = online("carol")) {
            join(a, "conf", "al", "");
            join(b, "conf", "bo", "");
            // Only the owner may fetch the configuration form; bob, a plain occupant, gets
            // forbidden.
            assertTrue(owner(a, "o1", "conf", "get", "").contains("var=\"muc#roomconfig_passwordprotectedroom\""));
            assertTrue(owner(b, "o2", "conf", "get", "").contains("forbidden"));
            assertTrue(owner(a, "o3", "conf", "set", submit("passwordprotectedroom", "1", "roomsecret", "s3")).contains("result"));
            c.send("<presence to='conf" + MUC + "/ca'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
            // Without the password the join is refused with not-allowed; with s3 it succeeds on
            // the next line.
            c.expect("<presence[^>]*type=.error.*?not-allowed");
            join(c, "conf", "ca", "<password>s3</password>");

            // Demoting bo to visitor makes the room send bob a presence with his new role.
            assertTrue(admin(a, "r1", "conf", "<item nick='bo' role='visitor'/>").contains("result"));
            b.expect("<presence[^>]*from=.conf@muc.localhost/bo.[^>]*><x[^>]*><item role=.visitor.");
            say(b, "conf", "may I?");
            // A visitor may not speak: bob gets an error and carol receives nothing within 500 ms.
            b.expect("<message[^>]*type=.error.*?forbidden");
            c.expectNone("may I", 500);
            // a kick takes out the kicked member only: the moderator's nick is free once she has gone
            assertTrue(admin(a, "r2", "conf", "<item nick='bo' role='none'/>").contains("result"));
            // Closing the stream takes alice out of the room; the later close at the end of the
            // try block happens again on the same client.
            a.close();
            // Bob may come back after a kick, because role none removes him without a ban.
            join(b, "conf", "al", "<password>s3</password>");
        }
    }

    /** A members-only room refuses a non-member, who gets the error at its own address. */
    @Test
    void nonMemberIsToldOfTheRefusal() throws Exception {
        try (XmppClient a = online("alice"); XmppClient c = online("carol")) {
            join(a, "club", "al", "");
            assertTrue(owner(a, "o1", "club", "set", submit("membersonly", "1")).contains("result"));
            c.send("<presence to='club" + MUC + "/ca'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
            // The lookahead requires carol's full JID as addressee anywhere in the opening tag,
            // whatever the attribute order.
            c.expect("<presence(?=[^>]*to=.carol@localhost/test.)[^>]*type=.error.*?forbidden");
        }
    }

    /** An admin may change the role of a participant but not of the owner. */
    @Test
    void adminChangesRolesBelowItsOwnLevelOnly() throws Exception {
        try (XmppClient a = online("alice"); XmppClient b = online("bob"); XmppClient c = online("carol")) {
            join(a, "mods", "al", "");
            join(b, "mods", "bo", "");
            join(c, "mods", "ca", "");
            // Carol is a plain participant and may not change anyone's role.
            assertTrue(admin(c, "r0", "mods", "<item nick='bo' role='visitor'/>").contains("forbidden"));
            // The owner grants bob the admin affiliation by his bare JID, which covers all his
            // sessions.
            assertTrue(admin(a, "r1", "mods", "<item jid='bob@localhost' affiliation='admin'/>").contains("result"));
            assertTrue(admin(b, "r2", "mods", "<item nick='ca' role='visitor'/>").contains("result"));
            assertTrue(admin(b, "r3", "mods", "<item nick='al' role='visitor'/>").contains("not-allowed"));
        }
    }

    @Test
    void roomsAreListedByServiceDiscovery() throws Exception {
        try (XmppClient a = online("alice")) {
            join(a, "seen", "al", "");
            // Only a public room is listed in the service's items.
            assertTrue(owner(a, "o1", "seen", "set", submit("publicroom", "1")).contains("result"));
            String items = iq(a, "d1", "muc.localhost", "get", "http://jabber.org/protocol/disco#items", "");
            assertTrue(items.matches("(?s).*<item[^>]*jid=.seen@muc.localhost.[^>]*name=.seen.*"), items);
            String info = iq(a, "d2", "seen" + MUC, "get", "http://jabber.org/protocol/disco#info", "");
            // The room was not made persistent, so its info reports it as temporary.
            assertTrue(info.contains("category=\"conference\"") && info.contains("muc_temporary"), info);
        }
    }

    /** The room is stored under the instance dir; a second server process started on it finds the room. */
    @Test
    void persistentRoomSurvivesARestart() throws Exception {
        // The first block creates the persistent room and closes alice's session before the
        // restart.
        try (XmppClient a = online("alice")) {
            join(a, "keep", "al", "");
            assertTrue(owner(a, "o1", "keep", "set", submit("persistentroom", "1", "publicroom", "1", "roomname", "Kept")).contains("result"));
        }
        // a room that an older server stored under its bare name is found by its JID after the start
        Path rooms = Paths.get(NMS.getDBDir(), "muc"), old = Files.createDirectories(rooms.resolve("old"));
        Files.copy(rooms.resolve("keep" + MUC + "/configuration.xml"), old.resolve("configuration.xml"));
        Files.delete(rooms.resolve(".ids_migrated_muc"));
        Path conf = TestServer.home.resolve("config/restart.conf");
        int port = TestServer.freePort();
        // The second server gets the main configuration with its own free server and mux ports
        // appended, so it does not clash with the running one.
        Files.write(conf, (new String(Files.readAllBytes(TestServer.home.resolve("config/iim.conf")), "UTF-8")
                + "\niim_server.port=127.0.0.1:" + port + "\niim_mux.serverport=127.0.0.1:" + TestServer.freePort() + "\n").getBytes("UTF-8"));
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), "com.meltatra.im.server.NMS", "-c", conf.toString())
                .redirectErrorStream(true).redirectOutput(TestServer.home.resolve("restart.log").toFile()).start();
        // online() takes no port, so the shared TestServer.port is pointed at the second server
        // here and restored in finally for the tests that follow.
        int saved = TestServer.port;
        try {
            // Tries to connect every 100 ms and gives up after 301 attempts, about 30 s, or as
            // soon as the process has ended.
            for (int i = 0; ; i++) {
                try (Socket s = new Socket("127.0.0.1", port)) {
                    break;
                } catch (Exception e) {
                    if (i == 300 || !p.isAlive()) fail("second server did not start");
                    Thread.sleep(100);
                }
            }
            TestServer.port = port;
            try (XmppClient a = online("alice")) {
                String items = iq(a, "d1", "muc.localhost", "get", "http://jabber.org/protocol/disco#items", "");
                assertTrue(items.matches("(?s).*<item[^>]*jid=.keep@muc.localhost.[^>]*name=.Kept.*"), items);
                assertTrue(items.matches("(?s).*<item[^>]*jid=.old@muc.localhost.[^>]*name=.old.*"), items);
                String self = join(a, "keep", "al", "");
                // Alice is still owner after the restart, and no 201 comes because the room
                // already existed.
                assertTrue(self.contains("affiliation=\"owner\"") && !self.contains("code=\"201\""), self);
            }
        } finally {
            TestServer.port = saved;
            // waitFor makes sure the process is gone before other tests run.
            p.destroy();
            p.waitFor();
        }
    }
}
