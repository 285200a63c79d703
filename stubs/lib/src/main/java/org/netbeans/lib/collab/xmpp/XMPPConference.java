// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.xmpp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.jivesoftware.smackx.muc.MUCRole;
import org.jivesoftware.smackx.muc.MucEnterConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.Occupant;
import org.jivesoftware.smackx.muc.packet.GroupChatInvitation;
import org.jivesoftware.smackx.xdata.FormField;
import org.jivesoftware.smackx.xdata.form.FillableForm;
import org.jivesoftware.smackx.xdata.form.Form;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.parts.Resourcepart;
import org.netbeans.lib.collab.CollaborationException;
import org.netbeans.lib.collab.Conference;
import org.netbeans.lib.collab.ConferenceEventHelper;
import org.netbeans.lib.collab.ConferenceEventListener;
import org.netbeans.lib.collab.ConferenceEventTuple;
import org.netbeans.lib.collab.ConferenceHistory;
import org.netbeans.lib.collab.ConferenceListener;
import org.netbeans.lib.collab.ConferencePasswordListener;
import org.netbeans.lib.collab.InviteMessage;
import org.netbeans.lib.collab.InviteMessageStatusListener;
import org.netbeans.lib.collab.Message;
import org.netbeans.lib.collab.ServiceUnavailableException;
import org.w3c.dom.Element;

/**
 * A multi-user chat room. Privileges are 16 owner, 8 admin, 4 participant (member), 2 visitor, 1
 * none (outcast), as affiliations of the room; the default privilege is the room's configuration
 * (members only: 1, moderated: 2, else 4). Properties are fields of the room configuration form,
 * set with setProperty and sent by save. Moderation uses sun:xmpp:moderation: a moderator starts
 * and stops with &lt;start/&gt; and &lt;stop/&gt; in its room presence; a message to moderate comes
 * to the moderator with &lt;x&gt;&lt;action type="submit"/&gt;&lt;/x&gt;, and addModeratedMessage
 * answers with the status as action type (0 submit, 1 accepted, 2 pending, 3 modified, 4 rejected).
 * Participant presence reaches the listener as a tuple (status OPEN, AWAY, IDLE, BUSY or CLOSED).
 */
public class XMPPConference implements Conference {

    static final String MODERATION = "sun:xmpp:moderation";
    static final String[] MODERATION_TYPES = { "submit", "accepted", "pending", "modified", "rejected" };

    private final XMPPConferenceService _service;
    private final EntityBareJid _room;
    private final MultiUserChat _muc;
    private ConferenceListener _listener;
    private boolean _listening;
    private final Map _pending = new HashMap();
    private int _eventMask = -1;

    XMPPConference(XMPPConferenceService service, String room) {
        _service = service;
        try {
            _room = Stanzas.jid(room).asEntityBareJidOrThrow();
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        _muc = MultiUserChatManager.getInstanceFor(service._session._conn).getMultiUserChat(_room);
    }

    public String getDestination() {
        return _room.toString();
    }

    private String nick() {
        return _service._session._conn.getUser() == null ? _service._session._domain
                : _service._session._conn.getUser().getLocalpart().toString();
    }

    public void join(ConferenceListener listener) throws CollaborationException {
        join(null, null, listener);
    }

    /**
     * Enters the room under nick (by default the user's name), asking for the history given and
     * with the password a ConferencePasswordListener supplies.
     */
    public void join(String nick, ConferenceHistory history, ConferenceListener listener)
            throws CollaborationException {
        listen(listener);
        try {
            MucEnterConfiguration.Builder b = _muc.getEnterConfigurationBuilder(
                    Resourcepart.from(nick != null ? nick : nick()));
            String password = listener instanceof ConferencePasswordListener
                    ? ((ConferencePasswordListener) listener).getPassword() : null;
            if (password != null) {
                b.withPassword(password);
            }
            if (history instanceof XMPPConferenceHistory && ((XMPPConferenceHistory) history)._maxMessages >= 0) {
                b.requestMaxStanzasHistory(((XMPPConferenceHistory) history)._maxMessages);
            }
            _muc.join(b.build());
        } catch (Exception e) {
            throw Stanzas.failure(e);
        }
    }

    /**
     * Creates and joins the room, configured after access and pub (public and persistent).
     */
    void create(ConferenceListener listener, int access, boolean pub) throws CollaborationException {
        listen(listener);
        try {
            if (_muc.createOrJoin(Resourcepart.from(nick())) != null) {
                FillableForm f = _muc.getConfigurationForm().getFillableForm();
                answer(f, "muc#roomconfig_publicroom", pub);
                answer(f, "muc#roomconfig_persistentroom", pub);
                answer(f, "muc#roomconfig_membersonly", access < 2);
                answer(f, "muc#roomconfig_moderatedroom", access == 2);
                _muc.sendConfigurationForm(f);
            }
        } catch (Exception e) {
            throw Stanzas.failure(e);
        }
    }

    private static void answer(FillableForm f, String field, Object value) {
        if (f.getField(field) != null) {
            if (value instanceof Boolean) {
                f.setAnswer(field, ((Boolean) value).booleanValue());
            } else {
                f.setAnswer(field, (String) value);
            }
        }
    }

    private synchronized void listen(ConferenceListener listener) {
        _listener = listener;
        if (_listening) {
            return;
        }
        _listening = true;
        _muc.addMessageListener(m -> {
            ConferenceListener l = _listener;
            if (l != null && (m.getBody() != null || m.hasExtension("part", XMPPMessage.NAMESPACE))) {
                l.onMessageAdded(XMPPMessage.read(_service._session, m,
                        new XMPPMessage(_service._session, null, null)));
            }
        });
        _muc.addParticipantListener(p -> {
            ConferenceListener l = _listener;
            if (l == null) {
                return;
            }
            ConferenceEventTuple t = new ConferenceEventTuple(p.getFrom().toString());
            String doc = XMPPPresenceService.document(t.destination, p).toString();
            t.status = Stanzas.text((Element) Stanzas.children(
                    (Element) Stanzas.children(Stanzas.parse(doc), "tuple").get(0), "status").get(0), "basic");
            if (l instanceof ConferenceEventListener) {
                ((ConferenceEventListener) l).onEvent(t);
            } else {
                ConferenceEventHelper h = new ConferenceEventHelper();
                h.addTuple(t);
                l.onEvent(h.toString());
            }
        });
        _service._session._conn.addSyncStanzaListener(this::moderated, new AndFilter(
                FromMatchesFilter.createBare(_room), new StanzaExtensionFilter("x", MODERATION)));
    }

    private void moderated(Stanza s) {
        org.jivesoftware.smack.packet.Message m = (org.jivesoftware.smack.packet.Message) s;
        ConferenceListener l = _listener;
        if (l == null || m.getType() == org.jivesoftware.smack.packet.Message.Type.groupchat) {
            return;
        }
        XMPPMessage msg = XMPPMessage.read(_service._session, m, new XMPPMessage(_service._session, null, null));
        msg._originator = m.getFrom().toString();
        Element x = Stanzas.parse(m.getExtensionElement("x", MODERATION));
        List action = Stanzas.children(x, "action");
        String type = action.isEmpty() ? "submit" : ((Element) action.get(0)).getAttribute("type");
        if (type.equals("submit")) {
            l.onModeratedMessageAdded(msg);
        } else {
            l.onModeratedMessageStatus(msg, java.util.Arrays.asList(MODERATION_TYPES).indexOf(type),
                    Stanzas.text(x, "reason"));
        }
    }

    public void leave() {
        try {
            _muc.leave();
        } catch (Exception e) {
            // already out of the room
        }
    }

    /**
     * Destroys the room.
     */
    public void close() throws CollaborationException {
        try {
            _muc.destroy(null, null);
        } catch (Exception e) {
            throw Stanzas.failure(e);
        }
    }

    public Message createMessage() throws CollaborationException {
        return new XMPPMessage(_service._session, StringUtils.randomString(12), getDestination());
    }

    /**
     * Returns an invitation; its recipients other than the room are the invitees, its content the
     * reason.
     */
    public InviteMessage createInviteMessage() throws CollaborationException {
        return new XMPPInviteMessage(_service._session, getDestination());
    }

    public void addMessage(Message message) throws CollaborationException {
        org.jivesoftware.smack.packet.Message m = ((XMPPMessage) message).stanza(getDestination());
        m.setType(org.jivesoftware.smack.packet.Message.Type.groupchat);
        try {
            _muc.sendMessage(m);
        } catch (Exception e) {
            throw Stanzas.failure(e);
        }
    }

    /**
     * Invites the message's recipients other than the room: each gets the message with
     * &lt;x xmlns="jabber:x:conference" jid="room"/&gt;. The room's server relays no invitations,
     * so access and listener are not used.
     */
    public void invite(int access, Message message, InviteMessageStatusListener listener)
            throws CollaborationException {
        XMPPMessage m = (XMPPMessage) message;
        String[] to = m.getRecipients();
        for (int i = 0; i < to.length; i++) {
            if (!to[i].equals(getDestination())) {
                org.jivesoftware.smack.packet.Message s = m.stanza(Stanzas.qualify(to[i], _service._session._domain));
                s.addExtension(new GroupChatInvitation(getDestination()));
                Stanzas.send(_service._session._conn, s);
            }
        }
    }

    static int access(MUCAffiliation a, MUCRole r) {
        if (a == MUCAffiliation.owner) {
            return 16;
        } else if (a == MUCAffiliation.admin || r == MUCRole.moderator) {
            return 8;
        } else if (a == MUCAffiliation.member || r == MUCRole.participant) {
            return 4;
        } else if (a == MUCAffiliation.outcast) {
            return 1;
        }
        return r == MUCRole.visitor ? 2 : 1;
    }

    /**
     * Returns this user's privilege in the room.
     */
    public int getPrivilege() throws CollaborationException {
        if (_muc.isJoined()) {
            Occupant o = _muc.getOccupant(org.jxmpp.jid.impl.JidCreate.entityFullFrom(_room, _muc.getNickname()));
            if (o != null) {
                return access(o.getAffiliation(), o.getRole());
            }
        }
        return getPrivilege(_service._session._conn.getUser().asBareJid().toString());
    }

    public int getPrivilege(String uid) throws CollaborationException {
        Integer i = (Integer) listPrivileges().get(Stanzas.qualify(uid, _service._session._domain));
        return i != null ? i.intValue() : getDefaultPrivilege();
    }

    public void setPrivilege(String uid, int access) throws CollaborationException {
        try {
            org.jxmpp.jid.Jid j = Stanzas.jid(Stanzas.qualify(uid, _service._session._domain));
            if (access >= 16) {
                _muc.grantOwnership(j);
            } else if (access >= 8) {
                _muc.grantAdmin(j);
            } else if (access >= 4) {
                _muc.grantMembership(j);
            } else if (access >= 2) {
                _muc.revokeMembership(j);
            } else {
                _muc.banUser(j, null);
            }
        } catch (Exception e) {
            throw Stanzas.failure(e);
        }
    }

    public boolean hasPrivilege(int access) throws CollaborationException {
        return getPrivilege() >= access;
    }

    public int getDefaultPrivilege() throws CollaborationException {
        if ("1".equals(value("muc#roomconfig_membersonly")) || "true".equals(value("muc#roomconfig_membersonly"))) {
            return 1;
        }
        return ("1".equals(value("muc#roomconfig_moderatedroom"))
                || "true".equals(value("muc#roomconfig_moderatedroom"))) ? 2 : 4;
    }

    public void setDefaultPrivilege(int access) throws CollaborationException {
        _pending.put("muc#roomconfig_membersonly", Boolean.valueOf(access < 2));
        _pending.put("muc#roomconfig_moderatedroom", Boolean.valueOf(access == 2));
        save();
    }

    /**
     * Returns the privileges of the room's affiliated users (uid to Integer).
     */
    public Map listPrivileges() throws CollaborationException {
        Map m = new HashMap();
        try {
            add(m, _muc.getOutcasts());
            add(m, _muc.getMembers());
            add(m, _muc.getAdmins());
            add(m, _muc.getOwners());
        } catch (Exception e) {
            throw Stanzas.failure(e);
        }
        return m;
    }

    private static void add(Map m, List affiliates) {
        for (Iterator i = affiliates.iterator(); i.hasNext();) {
            Affiliate a = (Affiliate) i.next();
            m.put(a.getJid().asBareJid().toString(), Integer.valueOf(access(a.getAffiliation(), a.getRole())));
        }
    }

    /**
     * Sets the privilege of each uid (uid to Integer).
     */
    public void setPrivileges(Map privileges) throws CollaborationException {
        for (Iterator i = privileges.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            setPrivilege((String) e.getKey(), ((Integer) e.getValue()).intValue());
        }
    }

    private String value(String field) throws CollaborationException {
        if (_pending.containsKey(field)) {
            return String.valueOf(_pending.get(field));
        }
        try {
            FormField f = _muc.getConfigurationForm().getField(field);
            return f == null ? null : f.getFirstValue();
        } catch (Exception e) {
            throw Stanzas.failure(e);
        }
    }

    /**
     * Returns a field of the room configuration, null when unknown or unreadable.
     */
    public String getProperty(String name) {
        try {
            return value(name);
        } catch (CollaborationException e) {
            return null;
        }
    }

    public void setProperty(String name, String value) throws CollaborationException {
        _pending.put(name, value);
    }

    /**
     * Tells whether the room is listed publicly.
     */
    public boolean isPublic() {
        try {
            return ServiceDiscoveryManager.getInstanceFor(_service._session._conn).discoverInfo(_room)
                    .containsFeature("muc_public");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Starts or stops moderating the room.
     */
    public void moderate(boolean start) throws CollaborationException {
        org.jivesoftware.smack.packet.Presence p = new org.jivesoftware.smack.packet.Presence(
                org.jivesoftware.smack.packet.Presence.Type.available);
        p.setTo(org.jxmpp.jid.impl.JidCreate.entityFullFrom(_room, _muc.getNickname()));
        p.addExtension(StandardExtensionElement.builder(start ? "start" : "stop", MODERATION).build());
        Stanzas.send(_service._session._conn, p);
    }

    /**
     * Answers a message to moderate (from its originator in the room) with a status and reason.
     */
    public void addModeratedMessage(Message message, int status, String reason) throws CollaborationException {
        XMPPMessage m = (XMPPMessage) message;
        org.jivesoftware.smack.packet.Message s = m.stanza(m.getOriginator());
        s.setType(org.jivesoftware.smack.packet.Message.Type.chat);
        StandardExtensionElement.Builder x = StandardExtensionElement.builder("x", MODERATION)
                .addElement(StandardExtensionElement.builder("action", MODERATION)
                        .addAttribute("type", MODERATION_TYPES[status]).build());
        if (reason != null) {
            x.addElement("reason", reason);
        }
        s.addExtension(x.build());
        Stanzas.send(_service._session._conn, s);
    }

    /**
     * Returns the occupants' room addresses (room@service/nick).
     */
    public Collection getParticipants() throws CollaborationException {
        List l = new ArrayList();
        for (Iterator i = _muc.getOccupants().iterator(); i.hasNext();) {
            l.add(i.next().toString());
        }
        return l;
    }

    public String getDisplayName() {
        String name = getProperty("muc#roomconfig_roomname");
        return name != null && name.length() > 0 ? name : _room.getLocalpart().toString();
    }

    /**
     * Sets the room name; save sends it.
     */
    public void setDisplayName(String name) throws ServiceUnavailableException {
        _pending.put("muc#roomconfig_roomname", name);
    }

    public int getEventMask() throws ServiceUnavailableException {
        return _eventMask;
    }

    public void setEventMask(int mask) throws ServiceUnavailableException {
        _eventMask = mask;
    }

    /**
     * Sends the configuration set since the last save.
     */
    public void save() throws CollaborationException {
        if (_pending.isEmpty()) {
            return;
        }
        try {
            Form form = _muc.getConfigurationForm();
            FillableForm f = form.getFillableForm();
            for (Iterator i = _pending.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                answer(f, (String) e.getKey(), e.getValue());
            }
            _muc.sendConfigurationForm(f);
            _pending.clear();
        } catch (Exception e) {
            throw Stanzas.failure(e);
        }
    }
}
