/*
 * Registers a new user, frank, in-band, writes settings files of the older server into his user
 * directory, then logs in and reads back the roster, bookmarks and privacy lists. The files have
 * to be written after registration creates the account and before frank's first login, when the
 * conversion is expected to happen. Each check reads one stored item through the matching XMPP
 * query.
 */
package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A user whose directory holds the settings of the older server (contact lists, conference
 * bookmarks, presence access list) finds them at first login as roster, private storage and
 * privacy list.
 */
class MigrateRosterTest {

    @BeforeAll
    static void server() throws Exception {
        TestServer.start();
    }

    @Test
    void legacySettingsAreMigratedAtFirstLogin() throws Exception {
        try (XmppClient c = new XmppClient()) {
            c.open();
            c.startTls();
            c.open();
            // In-band registration over the TLS stream; a result means frank's account now exists.
            c.send("<iq type='set' id='r1'><query xmlns='jabber:iq:register'><username>frank</username><password>frank-pw</password></query></iq>");
            assertTrue(c.expect("<iq[^>]*id=.r1.[^>]*>").contains("result"));
        }
        File dir = FileUserSettings.getUserRootDir("frank", true);
        // custom.0 names the group Friends, cust.usr.num.Friends gives its member count of 2, and
        // custusr.Friends0 and custusr.Friends1 name the two members; sound=off is an unrelated
        // setting.
        Files.write(new File(dir, "user.properties").toPath(), ("custom.0=Friends\ncust.usr.num.Friends=2\n"
                + "custusr.Friends0=alice@localhost\ncustusr.Friends1=bob@localhost\nsound=off\n").getBytes("UTF-8"));
        // The old bookmark gives the room as lobby@localhost, with the display name Lobby.
        Files.write(new File(dir, "conf_roster.xml").toPath(), "<roster><item jid='lobby@localhost' name='Lobby'/></roster>".getBytes("UTF-8"));
        // The old presence access list names carol with a u: entry.
        Files.write(new File(dir, "user.acl").toPath(), "u:carol@localhost\n".getBytes("UTF-8"));

        try (XmppClient d = XmppClient.login("frank", "frank-pw")) {
            d.send("<iq type='get' id='g1'><query xmlns='jabber:iq:roster'/></iq>");
            String roster = d.expect("<iq[^>]*id=.g1.*?</iq>");
            // alice must be in group Friends with subscription both; bob's check (next line) only
            // requires the group.
            assertTrue(roster.matches("(?s).*<item[^>]*jid=.alice@localhost.[^>]*subscription=.both.[^>]*><group>Friends</group>.*"), roster);
            assertTrue(roster.matches("(?s).*<item[^>]*jid=.bob@localhost.[^>]*><group>Friends</group>.*"), roster);
            d.send("<iq type='get' id='g2'><query xmlns='jabber:iq:private'><storage xmlns='storage:bookmarks'/></query></iq>");
            String marks = d.expect("<iq[^>]*id=.g2.*?</iq>");
            assertTrue(marks.matches("(?s).*<conference[^>]*jid=.lobby@muc.localhost.*"), marks);
            d.send("<iq type='get' id='g3'><query xmlns='jabber:iq:privacy'/></iq>");
            // The migrated list must also be made the default list.
            assertTrue(d.expect("<iq[^>]*id=.g3.*?</iq>").contains("<default name=\"migrated\"/>"));
            d.send("<iq type='get' id='g4'><query xmlns='jabber:iq:privacy'><list name='migrated'/></query></iq>");
            String list = d.expect("<iq[^>]*id=.g4.*?</iq>");
            // Items are matched by order, so carol's deny of outgoing presence at order 0 comes
            // before the allow-all at order 1.
            assertTrue(list.contains("<item action=\"deny\" order=\"0\" type=\"jid\" value=\"carol@localhost\"><presence-out/></item>"
                    + "<item action=\"allow\" order=\"1\"><presence-out/></item>"), list);
        }
    }
}
