/*
 * Checks that the server keeps the personal store across sessions: each test logs in, changes
 * entries, saves, logs out, then logs in again with a fresh Collab and looks the entries up. An
 * assertion after a logout can only pass if the server stored the earlier change. Bob's test
 * covers contacts in folders through three sessions, and carol's covers a conference bookmark and
 * a profile property.
 */
package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.sun.im.service.CollaborationSession;
import com.sun.im.service.PersonalConference;
import com.sun.im.service.PersonalContact;
import com.sun.im.service.PersonalProfile;
import com.sun.im.service.PersonalStoreFolder;
import com.sun.im.service.PersonalStoreService;

/** The personal store through the collaboration library: contacts in folders, bookmarks, profile. */
class CollabStoreTest {

    @Test
    void contactsInFoldersAreKeptByTheServer() throws Exception {
        // The first session creates the folder and the contact and files the contact in the
        // folder; save comes before logout so the change is sent while the session is still open.
        CollaborationSession s = Collab.login("bob", new Collab());
        PersonalStoreService ps = s.getPersonalStoreService();
        // The search string "aro" is only part of carol's name, so the match is on a substring;
        // the first hit is taken.
        assertEquals("Carol Cooper", ps.searchPrincipals(1, "aro")[0].getDisplayName()); // part of the name
        PersonalStoreFolder f = (PersonalStoreFolder) ps.createEntry("book", "Friends");
        PersonalContact c = (PersonalContact) ps.createEntry("contact", "carol");
        c.addToFolder(f);
        c.save();
        s.logout();

        // The contact was created under the short name "carol" but is found in the folder by its
        // full address carol@localhost.
        s = Collab.login("bob", new Collab());
        ps = s.getPersonalStoreService();
        f = (PersonalStoreFolder) ps.getEntry("book", "Friends");
        assertTrue(f.hasEntry("carol@localhost"));
        f.rename("Pals");
        f.save();
        s.logout();

        // After the rename only "Pals" may exist; removing the contact found through the folder
        // must also remove the top-level "carol" contact entry.
        s = Collab.login("bob", new Collab());
        ps = s.getPersonalStoreService();
        assertNull(ps.getEntry("book", "Friends"));
        f = (PersonalStoreFolder) ps.getEntry("book", "Pals");
        c = (PersonalContact) f.getEntry("carol@localhost");
        c.remove();
        assertNull(ps.getEntry("contact", "carol"));
        s.logout();
    }

    @Test
    void bookmarksAndProfileAreKeptByTheServer() throws Exception {
        CollaborationSession s = Collab.login("carol", new Collab());
        PersonalStoreService ps = s.getPersonalStoreService();
        PersonalConference b = (PersonalConference) ps.createEntry("conference", "Team room");
        b.setAddress("team@muc.localhost");
        b.save();
        PersonalProfile p = ps.getProfile();
        p.setProperty("color", "blue");
        // The profile property is kept by saving the whole store service rather than the profile
        // object.
        ps.save();
        s.logout();

        s = Collab.login("carol", new Collab());
        ps = s.getPersonalStoreService();
        b = (PersonalConference) ps.getEntry("conference", "team@muc.localhost");
        assertEquals("Team room", b.getDisplayName());
        // "none" is the fallback value, so it would show up if the property had not been kept.
        assertEquals("blue", ps.getProfile().getProperty("color", "none"));
        s.logout();
    }
}
