/*
 * Takes one room through its lifetime with two library sessions on the shared server. alice
 * creates a public room and invites bob, who joins through the conference his listener received.
 * Her message then reaches him, and she changes his privilege, which both her room and his view
 * report. Each step waits on a listener line before the next.
 */
package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.sun.im.service.CollaborationSession;
import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceSession;
import com.sun.im.service.InviteMessage;
import com.sun.im.service.Message;

/** Rooms through the collaboration library: create, invite, join, messages, privileges. */
class CollabConferenceTest {

    @Test
    void createInviteJoinTalkAndGrant() throws Exception {
        Collab a = new Collab(), b = new Collab();
        CollaborationSession alice = Collab.login("alice", a);
        CollaborationSession bob = Collab.login("bob", b);
        ConferenceSession ca = (ConferenceSession) alice.accessService("conference");
        bob.accessService("conference");
        Conference room = ca.setupPublicConference("plans", a, 4);
        assertEquals("plans@muc.localhost", room.getDestination());
        assertEquals(16, room.getPrivilege());
        assertTrue(room.isPublic());

        InviteMessage inv = room.createInviteMessage();
        inv.addRecipient("bob");
        inv.setContent("join us");
        room.invite(4, inv, null);
        assertEquals("invite plans@muc.localhost join us", b.expect("invite"));
        b.invitedTo.join(b);
        // Waiting for a room event at alice's listener after bob joins means the message below is
        // sent only once he is in the room.
        a.expect("event");

        Message m = room.createMessage();
        m.setContent("agenda first");
        room.addMessage(m);
        assertEquals("added agenda first", b.expect("added"));

        // The new privilege is read back both from the owner's room by bob's bare JID and from
        // bob's own conference object.
        room.setPrivilege("bob", 8);
        assertEquals(8, room.getPrivilege("bob@localhost"));
        assertTrue(b.invitedTo.hasPrivilege(8));
        b.invitedTo.leave();
        room.close();
        alice.logout();
        bob.logout();
    }
}
