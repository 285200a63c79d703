package com.meltatra.im.stubs.iim;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.meltatra.im.client.api.iIMSession;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.PersonalProfile;
import com.sun.im.service.PersonalStoreEntry;
import com.sun.im.service.PersonalStoreFolder;

/** Contact lists and the profile, kept in the user's settings on the server; user search. */
class PersonalStoreTest {

    static String host;

    @BeforeAll
    static void start() throws Exception {
        host = StandIn.start();
    }

    @Test
    void contactListIsSavedAndReadBackAlsoByAnAdmin() throws Exception {
        iIMSession alice = StandIn.login(host, "alice", null);
        PersonalStoreFolder f = (PersonalStoreFolder) alice.createEntry("book", "My Friends");
        alice.createEntry("contact", "bob").addToFolder(f);
        alice.createEntry("group", "staff").addToFolder(f);
        f.save();
        alice.logout();

        iIMSession again = StandIn.login(host, "alice", null);
        PersonalStoreFolder g = (PersonalStoreFolder) again.getFolders("book").iterator().next();
        assertEquals("My Friends", g.getDisplayName());
        assertEquals(2, g.size());
        assertEquals("Bob Jones", again.getEntry("contact", "bob").getDisplayName());
        assertEquals("staff", again.getEntry("group", "staff").getDisplayName());

        iIMSession carol = StandIn.login(host, "carol", null), bob = StandIn.login(host, "bob", null);
        CollaborationPrincipal owner = carol.createPrincipal("alice");
        assertEquals("My Friends", ((PersonalStoreEntry) carol.getFolders(owner, "book").iterator().next()).getDisplayName());
        assertThrows(CollaborationException.class, () -> bob.getFolders(bob.createPrincipal("alice"), "book"));
        for (iIMSession s : new iIMSession[] {again, carol, bob}) s.logout();
    }

    @Test
    void profileIsSavedAndRemoved() throws Exception {
        iIMSession bob = StandIn.login(host, "bob", null);
        PersonalProfile p = bob.getProfile();
        p.setProperty("color", "blue");
        p.save();
        bob.logout();
        bob = StandIn.login(host, "bob", null);
        assertEquals("blue", bob.getProfile().getProperty("color", "none"));
        bob.getProfile().remove();
        bob.logout();
        bob = StandIn.login(host, "bob", null);
        assertEquals("none", bob.getProfile().getProperty("color", "none"));
        bob.logout();
    }

    @Test
    void usersAreFoundByNameOrId() throws Exception {
        iIMSession alice = StandIn.login(host, "alice", null);
        CollaborationPrincipal[] p = alice.searchPrincipals(1, "jones");
        assertEquals(1, p.length);
        assertEquals("bob@localhost", p[0].getUID());
        assertEquals("carol@localhost", alice.searchPrincipals(2, "car")[0].getUID());
        assertNull(alice.searchPrincipals(1, "nobody"));
        assertEquals("Carol King", alice.createPrincipal("carol").getDisplayName());
        assertThrows(CollaborationException.class, () -> alice.createPrincipal("nobody"));
        alice.logout();
    }
}
