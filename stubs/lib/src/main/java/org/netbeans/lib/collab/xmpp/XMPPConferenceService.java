// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.xmpp;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.packet.GroupChatInvitation;
import org.netbeans.lib.collab.CollaborationException;
import org.netbeans.lib.collab.Conference;
import org.netbeans.lib.collab.ConferenceHistory;
import org.netbeans.lib.collab.ConferenceListener;
import org.netbeans.lib.collab.ConferenceServiceListener;

/**
 * Rooms of the multi-user chat service muc.&lt;domain&gt; (a room name without domain is taken
 * there): creating, joining, listing, and the invitations received (sent to the invitee directly).
 */
public class XMPPConferenceService {

    final XMPPSession _session;
    final String _service;
    private final List _listeners = new CopyOnWriteArrayList();

    XMPPConferenceService(XMPPSession session) {
        _session = session;
        _service = "muc." + session._domain;
        session._conn.addSyncStanzaListener(this::invited,
                new StanzaExtensionFilter(GroupChatInvitation.ELEMENT, GroupChatInvitation.NAMESPACE));
    }

    /**
     * Hands an invitation (a message with &lt;x xmlns="jabber:x:conference" jid="room"/&gt;, its
     * body the reason) to the listeners.
     */
    private void invited(Stanza s) {
        org.jivesoftware.smack.packet.Message m = (org.jivesoftware.smack.packet.Message) s;
        XMPPConference c = new XMPPConference(this, GroupChatInvitation.from(m).getRoomAddress());
        XMPPInviteMessage msg = (XMPPInviteMessage) XMPPMessage.read(_session, m,
                new XMPPInviteMessage(_session, null));
        for (Iterator i = _listeners.iterator(); i.hasNext();) {
            ((ConferenceServiceListener) i.next()).onInvite(c, msg);
        }
    }

    /**
     * Makes listener the only listener (none for null).
     */
    public void initialize(ConferenceServiceListener listener) throws CollaborationException {
        _listeners.clear();
        if (listener != null) {
            _listeners.add(listener);
        }
    }

    public void addConferenceServiceListener(ConferenceServiceListener listener) {
        _listeners.add(listener);
    }

    public void removeConferenceServiceListener(ConferenceServiceListener listener) {
        _listeners.remove(listener);
    }

    String room(String name) {
        return name.indexOf('@') >= 0 ? name : name + "@" + _service;
    }

    /**
     * Returns the room, not joined.
     */
    public Conference getPublicConference(String name) throws CollaborationException {
        return new XMPPConference(this, room(name));
    }

    public Conference joinPublicConference(String name, ConferenceListener listener) throws CollaborationException {
        XMPPConference c = new XMPPConference(this, room(name));
        c.join(listener);
        return c;
    }

    public Conference joinPublicConference(String nick, ConferenceHistory history, String name,
            ConferenceListener listener) throws CollaborationException {
        XMPPConference c = new XMPPConference(this, room(name));
        c.join(nick, history, listener);
        return c;
    }

    /**
     * Creates and joins a private room with a new name (members only unless access is 4 or more).
     */
    public Conference setupConference(ConferenceListener listener, int access) throws CollaborationException {
        XMPPConference c = new XMPPConference(this, room("private-" + StringUtils.randomString(10).toLowerCase()));
        c.create(listener, access, false);
        return c;
    }

    /**
     * Creates and joins a public, persistent room; access is the privilege of everyone else.
     */
    public Conference setupPublicConference(String name, ConferenceListener listener, int access)
            throws CollaborationException {
        XMPPConference c = new XMPPConference(this, room(name));
        c.create(listener, access, true);
        return c;
    }

    /**
     * Returns the rooms the service lists.
     */
    public Conference[] listConference(int access) throws CollaborationException {
        try {
            List rooms = new java.util.ArrayList(MultiUserChatManager.getInstanceFor(_session._conn)
                    .getRoomsHostedBy(Stanzas.jid(_service).asDomainBareJid()).keySet());
            Conference[] c = new Conference[rooms.size()];
            for (int i = 0; i < c.length; i++) {
                c[i] = new XMPPConference(this, rooms.get(i).toString());
            }
            return c;
        } catch (Exception e) {
            throw Stanzas.failure(e);
        }
    }
}
