package com.meltatra.im.stubs.iim;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.meltatra.im.client.api.iIMSession;
import com.meltatra.im.net.BooleanAccessControlList;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.iIMGroup;
import com.meltatra.im.net.iIMUser;
import com.sun.im.service.CollaborationException;

/** The server's access lists and groups, as an administration program reads and sets them. */
class AclTest {

    static String host;

    @BeforeAll
    static void start() throws Exception {
        host = StandIn.start();
    }

    @Test
    void adminTakesTheRightToCreateRoomsFromAUser() throws Exception {
        ConnectionFactory carol = StandIn.connect(host, "carol"), alice = StandIn.connect(host, "alice");
        assertTrue(carol.checkAdminACL(null));
        assertFalse(alice.checkAdminACL(null));
        assertTrue(alice.checkRoomsAddDelACL(null));

        BooleanAccessControlList acl = carol.getRoomsAddDelACL(null);
        acl.add(carol.getiIMUserFromUID("alice@localhost"));
        carol.setRoomsAddDelACL(null, acl);
        assertFalse(alice.checkRoomsAddDelACL(null));
        iIMSession session = StandIn.login(host, "alice", null);
        assertThrows(CollaborationException.class, () -> session.setupPublicConference("mine", null, 2));
        assertThrows(CollaborationException.class, () -> alice.setRoomsAddDelACL(null, new BooleanAccessControlList()));
        session.logout();
        carol.close();
        alice.close();
    }

    @Test
    void groupsAndTheirMembers() throws Exception {
        ConnectionFactory bob = StandIn.connect(host, "bob");
        assertEquals(2, bob.getGroups(null).length);
        iIMGroup staff = bob.getiIMGroupFromUID("staff@localhost");
        iIMUser[] members = bob.getiIMUsersInGroup("staff");
        assertEquals(2, members.length);
        assertTrue(bob.isMemberOf(bob.getCurrentUser(), staff));
        assertFalse(bob.isMemberOf(bob.getiIMUserFromUID("carol@localhost"), staff));
        com.meltatra.im.net.iIMPrincipal[] p = bob.getPrincipalsFromUIDs(new String[] {"admin@localhost", "alice@localhost"});
        assertTrue(p[0] instanceof iIMGroup && p[1] instanceof iIMUser);
        bob.close();
    }
}
