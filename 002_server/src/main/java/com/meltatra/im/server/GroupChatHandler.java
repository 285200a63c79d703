/*
 * Serves the multi-user chat service for packets sent to room@muc.<hosted domain>, with each room
 * handled by a GroupChat. A presence joins, renames, updates or leaves an occupant, and the first
 * join of an unknown room creates it, with the creator as owner. Messages go to the whole room or
 * to one occupant, and room messages that carry a body may be archived. muc#admin and muc#owner
 * IQs read or change affiliations, roles, configuration or the room's existence. All lookups share
 * the static _rooms table, and find-or-create runs under its lock. Each request starts a monitor
 * transaction that ends either through done or through the error reply.
 */
package com.meltatra.im.server;

import com.sun.im.provider.ConferenceStorageProvider;
import com.sun.im.service.xmpp.XMPPMessage;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.JSOImplementation;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.io.XMLImporter;
import org.jabberstudio.jso.x.disco.DiscoInfoQuery;
import org.jabberstudio.jso.x.disco.DiscoItemsQuery;
import org.jabberstudio.jso.x.xdata.XDataField;
import org.jabberstudio.jso.x.xdata.XDataForm;

/**
 * The group chat (multi-user chat) service, muc.&lt;domain&gt;. It keeps the rooms (GroupChat) by
 * bare JID, creates a room on its first presence, loads persistent rooms from the conference store,
 * and routes presence, messages and muc#admin / muc#owner requests to the room. Access values are
 * those of GroupChat: 1 none/outcast, 2 visitor, 4 participant/member, 8 moderator/admin, 16 owner.
 */
public class GroupChatHandler extends AbstractHandler implements Discoverable {

    /**
     * isServiceDomain treats a domain as a MUC service when it is this prefix followed by a hosted
     * domain.
     */
    public static final String SERVICE_PREFIX = "muc.";

    public static final String NAMESPACE = "http://jabber.org/protocol/muc";
    public static final String NAMESPACE_USER = NAMESPACE + "#user";
    public static final String NAMESPACE_ADMIN = NAMESPACE + "#admin";
    public static final String NAMESPACE_OWNER = NAMESPACE + "#owner";
    public static final String NAMESPACE_ROOMCONFIG = NAMESPACE + "#roomconfig";

    /**
     * NSI_MUC marks a join presence and NSI_USER the occupant data sent back; checkSecret reads a
     * password from either. ITEM and STATUS are the children built under them or under the admin
     * query.
     */
    public static final NSI NSI_MUC = new NSI("x", NAMESPACE);
    public static final NSI NSI_USER = new NSI("x", NAMESPACE_USER);
    public static final NSI NSI_ITEM = new NSI("item", null);
    public static final NSI NSI_STATUS = new NSI("status", null);
    public static final NSI NSI_ADMIN = new NSI("query", NAMESPACE_ADMIN);
    public static final NSI NSI_OWNER = new NSI("query", NAMESPACE_OWNER);

    /**
     * These are the variable names of the room configuration form. DISTRIBUTED is not put into the
     * default form, so isDistributed is true only for a stored form that carries it.
     */
    static final String ROOMNAME = "muc#roomconfig_roomname";
    static final String ROOMDESC = "muc#roomconfig_roomdesc";
    static final String CHANGESUBJECT = "muc#roomconfig_changesubject";
    static final String MAXUSERS = "muc#roomconfig_maxusers";
    static final String PRESENCEBROADCAST = "muc#roomconfig_presencebroadcast";
    static final String PERSISTENT = "muc#roomconfig_persistentroom";
    static final String PUBLIC = "muc#roomconfig_publicroom";
    static final String MODERATED = "muc#roomconfig_moderatedroom";
    static final String MEMBERSONLY = "muc#roomconfig_membersonly";
    static final String PASSWORDPROTECTED = "muc#roomconfig_passwordprotectedroom";
    static final String ROOMSECRET = "muc#roomconfig_roomsecret";
    static final String DISTRIBUTED = "muc#roomconfig_distributed";

    /**
     * Used by static code that has no session, such as insertDisplayName, which takes its data
     * factory from here.
     */
    static JSOImplementation jso = JSOImplementation.getInstance();

    /** Parses stored history stanzas; unqualified elements are read as jabber:client. */
    static final XMLImporter _importer =
        jso.createXMLImporter(jso.createStream("jabber:client").getOutboundContext());

    /** Active rooms, keyed by bare room JID string. Static: IBBHandler and NMS look rooms up. */
    private static Hashtable _rooms = new Hashtable();

    /**
     * Set on first use by getStorageProvider; use that method rather than the field.
     */
    private ConferenceStorageProvider _storage;

    /** Null when the server is not monitored; the requests then record no transactions. */
    static MonitorService adminService = null, membershipService = null, messageService = null;
    static {
        // Runs once at class load; with no monitor interface all three services stay null, and
        // start then returns null transactions.
        MonitorInterface monitor = NMS.getMonitorInterface();
        if (monitor != null) {
            adminService = monitor.getService(MonitorElementName.CONFERENCE_ADMIN_SERVICE);
            membershipService = monitor.getService(MonitorElementName.CONFERENCE_MEMBERSHIP_SERVICE);
            messageService = monitor.getService(MonitorElementName.CONFERENCE_MESSAGE_SERVICE);
        }
    }

    public GroupChatHandler() {
    }

    /**
     * The conference store is looked up only the first time and then reused.
     */
    protected ConferenceStorageProvider getStorageProvider() {
        if (_storage == null) {
            _storage = RealmManager.getConferenceStore();
        }
        return _storage;
    }

    /** The active room of a JID (its resource is ignored), or null. Does not load from storage. */
    public static GroupChat getGroupChat(JID jid) {
        // bareJID drops the resource, so room@service/nick finds the same room as room@service.
        if (jid == null)
            return null;
        return (GroupChat) _rooms.get(bareJID(jid).toString());
    }

    /**
     * The active room of a bare JID, loaded from the store when it is stored there; null if
     * neither.
     */
    GroupChat findGroupChat(StreamEndPoint session, JID room) throws Exception {
        // The key is the JID's full string, so callers pass a bare JID; with a resource the lookup
        // would miss the room.
        String id = room.toString();
        // Hashtable methods lock on the table itself, so this block also excludes plain
        // get/put/remove calls. That keeps two threads from loading the same stored room twice.
        // handleChatPresence already holds this lock when it calls here, and the lock is
        // reentrant.
        synchronized (_rooms) {
            GroupChat gc = (GroupChat) _rooms.get(id);
            // Only stored rooms are loaded; a room that is neither active nor stored gives null,
            // which the presence handler reads as a request to create it.
            if (gc == null && getStorageProvider().exists(id)) {
                gc = new GroupChat(this, room);
                gc.initialize(session);
                _rooms.put(id, gc);
                if (Log.dbgon())
                    Log.debug("[GroupChatHandler] loaded room " + id);
            }
            return gc;
        }
    }

    /** Drops a room from the active rooms (it has emptied or was destroyed). */
    void remove(GroupChat gc) {
        // The key comes from the room's own JID and must match the one used on put, which is
        // roomJID.toString() for new rooms.
        _rooms.remove(gc.getJID().toString());
    }

    /** True when the address of the packet is a room or an occupant of a local MUC service. */
    public boolean isChatPacket(StreamEndPoint session, Packet packet) {
        // A packet to the service itself has no node and so is not a chat packet.
        JID to = packet.getTo();
        return to != null && to.hasNode() && isServiceDomain(to.getDomain());
    }

    static boolean isServiceDomain(String domain) {
        // Only the prefix check ignores case; the rest keeps its case for the hosted check. For
        // example, "MUC.Foo" passes the prefix test and "Foo" is then checked.
        return domain != null && domain.toLowerCase().startsWith(SERVICE_PREFIX)
            && NMS.isHostedDomain(domain.substring(SERVICE_PREFIX.length()));
    }

    /**
     * The session of the occupant whose in-room JID (room@service/nick) is given, or null when
     * the JID is no occupant of an active room.
     */
    public static StreamEndPoint getActualSenderEndPoint(StreamEndPoint origin, JID jid) {
        // The resource is the occupant's nickname; a bare room JID gives null.
        if (jid == null || !jid.hasResource())
            return null;
        GroupChat gc = getGroupChat(jid);
        return gc == null ? null : gc.getMemberEndPoint(jid.getResource());
    }

    public void process(StreamEndPoint session, Packet packet) {
        // IQs and any other packet kinds are dropped here without reply.
        if (packet instanceof Message)
            handleChatMessage(session, packet);
        else if (packet instanceof Presence)
            handleChatPresence(session, packet);
    }

    //-------------------------------------------------
    // presence: join, nick change, update, leave
    //-------------------------------------------------

    public void handleChatPresence(StreamEndPoint session, Packet packet) {
        // A packet the session rejects gets no reply and starts no transaction.
        if (!session.validate(packet))
            return;
        // May be null when unmonitored; error and done both accept null.
        MonitorTransaction transaction = start(membershipService);
        JID to = packet.getTo();
        JID from = packet.getFrom();
        JID roomJID = bareJID(to);
        String nick = to.getResource();
        Packet.Type type = packet.getType();
        try {
            // Leaving sends the self presence only when the room reports that it removed the
            // occupant; an unknown room is simply counted as served.
            if (Presence.UNAVAILABLE.equals(type)) {
                GroupChat gc = getGroupChat(roomJID);
                if (gc != null && gc.removeMember(session, packet, nick))
                    sendSelfPresence(session, packet, to, false);
                done(transaction);
                return;
            }
            // Any typed presence other than unavailable is ignored, with no error.
            if (type != null) {
                done(transaction);
                return;
            }
            // A nickname made only of spaces counts as missing.
            if (nick == null || nick.trim().length() == 0) {
                error(session, packet, PacketError.MODIFY, "jid-malformed", "A nickname is required", transaction);
                return;
            }
            boolean creation = false;
            GroupChat gc;
            // Finding and creating under one lock means two first presences for a new room yield
            // one GroupChat. The later joiner then sees creation false and gets no owner item.
            synchronized (_rooms) {
                gc = findGroupChat(session, roomJID);
                if (gc == null) {
                    // Only creation needs this right; a stored room is loaded by findGroupChat and
                    // skips the check.
                    if (!IMPolicyManager.canManageConference(session.getUser())) {
                        error(session, packet, PacketError.CANCEL, "not-allowed", "Not allowed to create rooms", transaction);
                        return;
                    }
                    gc = new GroupChat(this, roomJID);
                    gc.initialize(session);
                    _rooms.put(roomJID.toString(), gc);
                    creation = true;
                }
            }
            // A session already in the room is matched by full JID. The same nick is a presence
            // update, a nick held by someone else is a conflict, and any other nick is a rename.
            // None of these paths checks canAccessConference.
            String oldNick = gc.getNickname(session.getJID());
            if (oldNick != null) {
                if (oldNick.equals(nick)) {
                    gc.updateMember(session, packet, nick, null);
                    done(transaction);
                } else if (gc.hasNickname(nick)) {
                    error(session, packet, PacketError.CANCEL, "conflict", "The nickname '" + nick + "' is already in use", transaction);
                } else {
                    gc.updateNickName(session, packet, nick);
                    done(transaction);
                }
                return;
            }
            if (!IMPolicyManager.canAccessConference(session.getUser())) {
                error(session, packet, PacketError.AUTH, "forbidden", "Not allowed to join rooms", transaction);
                return;
            }
            // The creator becomes the owner.
            StreamElement roleElement = null;
            // The item goes to addMember, which takes it as the creator's affiliation and role.
            if (creation) {
                roleElement = session.getDataFactory().createElementNode(NSI_ITEM, null);
                roleElement.setAttributeValue("affiliation", "owner");
                roleElement.setAttributeValue("role", "moderator");
            }
            PacketError pe = gc.addMember(session, packet, nick, roleElement, creation);
            if (pe != null) {
                // When the room refuses its own creator and holds nobody, it is dropped so an
                // empty room does not stay active.
                if (creation && gc.size() == 0)
                    remove(gc);
                // The room's own error is sent as is, from the room JID back to the sender.
                session.sendError(packet, pe, to, from, null, transaction);
                return;
            }
            // The room supplies the member's presence as it now stands; with null, no self
            // presence is sent.
            Packet self = gc.getMemberPresence(session);
            if (self != null)
                sendSelfPresence(session, self, to, creation);
            done(transaction);
        } catch (Exception e) {
            Log.printStackTrace(e);
            error(session, packet, PacketError.CANCEL, "internal-server-error", e.toString(), transaction);
        }
    }

    /**
     * Sends an occupant its own presence from its in-room JID, marked with status 110 (and 201
     * when the room was just created), as clients expect it to complete a join or leave.
     */
    private void sendSelfPresence(StreamEndPoint session, Packet presence, JID from, boolean created) {
        StreamDataFactory sdf = session.getDataFactory();
        // Works on a copy so the packet given, the client's own on leave or the room's on join, is
        // left unchanged.
        Packet p = (Packet) presence.copy();
        p.setFrom(from);
        p.setTo(session.getJID());
        // A muc#user x already in the presence is reused, so the status codes sit next to its
        // item.
        StreamElement x = p.getFirstElement(NSI_USER);
        if (x == null) {
            x = sdf.createElementNode(NSI_USER, null);
            p.add(x);
        }
        StreamElement status = sdf.createElementNode(NSI_STATUS, null);
        // 110 marks the presence as the occupant's own; 201 is added only when this join created
        // the room.
        status.setAttributeValue("code", "110");
        x.add(status);
        if (created) {
            status = sdf.createElementNode(NSI_STATUS, null);
            status.setAttributeValue("code", "201");
            x.add(status);
        }
        session.send(p);
    }

    //-------------------------------------------------
    // messages: to the room, or private to an occupant
    //-------------------------------------------------

    public void handleChatMessage(StreamEndPoint session, Packet packet) {
        if (!session.validate(packet))
            return;
        MonitorTransaction transaction = start(messageService);
        JID to = packet.getTo();
        try {
            // Messages to the service itself, or to a domain that is not a local service, get
            // item-not-found. A stored room is loaded on its first message.
            GroupChat gc = isChatPacket(session, packet) ? findGroupChat(session, bareJID(to)) : null;
            if (gc == null) {
                error(session, packet, PacketError.CANCEL, "item-not-found", "No such room: " + bareJID(to), transaction);
                return;
            }
            boolean sent;
            // A resource names an occupant, so the message is private to that nickname.
            if (to.hasResource())
                sent = gc.addMessage(session, packet, to.getResource());
            else synchronized (gc) {
                // archived in the room's name before the room takes its next message
                sent = gc.addMessage(session, packet);
                // Only delivered messages with a body are archived, and only when the room allows
                // it. A message carrying just a subject, for example, is not archived.
                if (sent && gc.archiveEnabled(session) && !packet.listElements("body").isEmpty())
                    _archive.onConferenceMessage(gc.getJID().toString(),
                        new XMPPMessage(session.getDataFactory(), (Message) packet));
            }
            // The room refused the message, for example from a sender it does not allow to speak.
            if (!sent)
                error(session, packet, PacketError.AUTH, "forbidden", "Not allowed to send to " + to, transaction);
            else
                done(transaction);
        } catch (Exception e) {
            Log.printStackTrace(e);
            error(session, packet, PacketError.CANCEL, "internal-server-error", e.toString(), transaction);
        }
    }

    //-------------------------------------------------
    // muc#admin and muc#owner
    //-------------------------------------------------

    /**
     * GET lists the items matching each requested item (by role or affiliation). SET changes
     * affiliations (merged into the room's list) and roles. Needs access 8 or more.
     */
    public void processAdminRequest(StreamEndPoint session, Packet packet) {
        if (!session.validate(packet))
            return;
        MonitorTransaction transaction = start(adminService);
        try {
            // getRoom has already sent item-not-found.
            GroupChat gc = getRoom(session, packet, transaction);
            if (gc == null)
                return;
            // Moderators and admins are 8 and owners 16, so they pass; a participant at 4 or a
            // visitor at 2 is refused.
            if (accessOf(gc, session) < 8) {
                error(session, packet, PacketError.AUTH, "forbidden", "Admin access required", transaction);
                return;
            }
            // Items in a GET are patterns; in a SET each one is a change.
            List items = packet.getFirstElement(NSI_ADMIN).listElements("item");
            StreamDataFactory sdf = session.getDataFactory();
            // Each pattern appends its matches to one shared result query.
            if (packet.getType() == InfoQuery.GET) {
                StreamElement result = sdf.createElementNode(NSI_ADMIN, null);
                for (Iterator i = items.iterator(); i.hasNext();)
                    gc.queryItems(session, result, (StreamElement) i.next());
                session.sendResult(packet, result, packet.getTo(), packet.getFrom(), transaction, null);
            } else if (packet.getType() == InfoQuery.SET) {
                boolean ok = true;
                StreamElement affiliations = null;
                for (Iterator i = items.iterator(); i.hasNext();) {
                    StreamElement item = (StreamElement) i.next();
                    // An item without an affiliation is a role change, applied at once. The call
                    // comes before "&& ok", so each role item is applied even after an earlier one
                    // failed.
                    if (item.getAttributeValue("affiliation") == null) {
                        ok = gc.setMemberRole(session, item) && ok;
                        continue;
                    }
                    // The current list is read once, only when the first affiliation item appears.
                    if (affiliations == null)
                        affiliations = currentAffiliations(session, gc);
                    // An older entry for the same jid is dropped before the new one is added, so
                    // the last word wins. For example, a jid listed as member and sent as outcast
                    // ends with a single outcast item. An item without a jid removes nothing.
                    String jid = item.getAttributeValue("jid");
                    Iterator j = affiliations.listElements("item").iterator();
                    while (j.hasNext()) {
                        StreamElement old = (StreamElement) j.next();
                        if (jid != null && jid.equals(old.getAttributeValue("jid")))
                            affiliations.remove(old);
                    }
                    // A copy is added, leaving the request's element where it is.
                    affiliations.add((StreamElement) item.copy());
                }
                // All affiliation changes go to the room in one call, with the whole merged list.
                if (affiliations != null)
                    ok = gc.updateAffiliations(session, affiliations) && ok;
                // One refused change makes the reply not-allowed, though the other changes may
                // already have been applied.
                if (ok)
                    session.sendResult(packet, null, packet.getTo(), packet.getFrom(), transaction, null);
                else
                    error(session, packet, PacketError.CANCEL, "not-allowed", "Change refused", transaction);
            } else {
                error(session, packet, PacketError.MODIFY, "bad-request", "get or set expected", transaction);
            }
        } catch (Exception e) {
            Log.printStackTrace(e);
            error(session, packet, PacketError.CANCEL, "internal-server-error", e.toString(), transaction);
        }
    }

    /** The room's affiliation list, as a muc#admin query (the room replaces its list with one). */
    private StreamElement currentAffiliations(StreamEndPoint session, GroupChat gc) {
        StreamDataFactory sdf = session.getDataFactory();
        StreamElement list = sdf.createElementNode(NSI_ADMIN, null);
        // Queried in this order, so the merged list keeps owners first and "none" last.
        String[] kinds = { "owner", "admin", "member", "outcast", "none" };
        for (int i = 0; i < kinds.length; i++) {
            StreamElement pattern = sdf.createElementNode(NSI_ITEM, null);
            pattern.setAttributeValue("affiliation", kinds[i]);
            gc.queryItems(session, list, pattern);
        }
        return list;
    }

    /**
     * Owners only. GET returns the configuration form; SET saves a submitted form (a cancelled
     * one changes nothing) or destroys the room.
     */
    public void processOwnerRequest(StreamEndPoint session, Packet packet) {
        if (!session.validate(packet))
            return;
        MonitorTransaction transaction = start(adminService);
        try {
            GroupChat gc = getRoom(session, packet, transaction);
            if (gc == null)
                return;
            // Ownership is checked by bare JID, so it holds whether or not the owner is in the
            // room.
            if (!gc.isOwner(session.getBareJID().toString())) {
                error(session, packet, PacketError.AUTH, "forbidden", "Owner access required", transaction);
                return;
            }
            StreamElement query = packet.getFirstElement(NSI_OWNER);
            if (packet.getType() == InfoQuery.GET) {
                // The stored configuration is copied so setting its type to form does not alter
                // the room's own copy.
                XDataForm form = (XDataForm) gc.getConfiguration().copy();
                form.setType(XDataForm.FORM);
                StreamElement result = session.getDataFactory().createElementNode(NSI_OWNER, null);
                result.add(form);
                session.sendResult(packet, result, packet.getTo(), packet.getFrom(), transaction, null);
            } else if (packet.getType() == InfoQuery.SET) {
                // A destroy element wins over a form sent with it.
                StreamElement destroy = query.getFirstElement("destroy");
                XDataForm form = (XDataForm) query.getFirstElement(XDataForm.NAME);
                if (destroy != null) {
                    // The room is destroyed first and then dropped from the active rooms.
                    gc.destroy(session, destroy);
                    remove(gc);
                } else if (form == null) {
                    error(session, packet, PacketError.MODIFY, "bad-request", "Form or destroy expected", transaction);
                    return;
                } else if (!"cancel".equals(form.getAttributeValue("type"))) {
                    gc.saveConfiguration(session, form);
                }
                session.sendResult(packet, null, packet.getTo(), packet.getFrom(), transaction, null);
            } else {
                error(session, packet, PacketError.MODIFY, "bad-request", "get or set expected", transaction);
            }
        } catch (Exception e) {
            Log.printStackTrace(e);
            error(session, packet, PacketError.CANCEL, "internal-server-error", e.toString(), transaction);
        }
    }

    /** The room the IQ is addressed to; sends item-not-found and returns null when there is none. */
    private GroupChat getRoom(StreamEndPoint session, Packet packet, MonitorTransaction transaction) throws Exception {
        JID to = packet.getTo();
        GroupChat gc = null;
        // Admin and owner IQs must go to a bare room JID; one sent to an occupant gets
        // item-not-found.
        if (to != null && to.hasNode() && !to.hasResource())
            gc = findGroupChat(session, to);
        if (gc == null)
            error(session, packet, PacketError.CANCEL, "item-not-found", "No such room: " + to, transaction);
        return gc;
    }

    /** The access of the session in the room: its role when it is an occupant, else its affiliation. */
    private static int accessOf(GroupChat gc, StreamEndPoint session) {
        String nick = gc.getNickname(session.getJID());
        // An occupant's access comes from its current nickname; a non-occupant's from the
        // affiliation of its bare JID.
        return nick != null ? gc.getMemberAccess(nick) : gc.getAccessByJID(session.getBareJID());
    }

    /** Replies with an error addressed from the packet's recipient; the transaction ends refused. */
    private static void error(StreamEndPoint session, Packet packet, PacketError.Type type, String condition, String text, MonitorTransaction transaction) {
        // The error comes from the address the request was sent to and goes back to its sender.
        session.sendError(packet, type, condition, text, packet.getTo(), packet.getFrom(), null, transaction);
    }

    /** A started transaction of the service, or null when the server is not monitored. */
    private static MonitorTransaction start(MonitorService service) {
        MonitorTransaction transaction = null;
        if (service != null) {
            transaction = service.createTransaction();
            // The transaction starts at once, so its time covers all the handling.
            transaction.start();
        }
        return transaction;
    }

    /** Ends the transaction of a request that was served. */
    private static void done(MonitorTransaction transaction) {
        if (transaction != null)
            transaction.stop(0);
    }

    //-------------------------------------------------
    // room configuration form
    //-------------------------------------------------

    static XDataForm getDefaultConfigForm(StreamEndPoint session) {
        return getDefaultConfigForm(session.getDataFactory());
    }

    /** A new default configuration form (callers may change it). */
    static XDataForm getDefaultConfigForm(StreamDataFactory sdf) {
        // Built anew on each call, so callers may change it without affecting other rooms.
        XDataForm form = (XDataForm) sdf.createElementNode(XDataForm.NAME, XDataForm.class);
        form.setType(XDataForm.FORM);
        // FORM_TYPE names the form as room configuration.
        form.addField("FORM_TYPE", XDataField.HIDDEN).setValue(NAMESPACE_ROOMCONFIG);
        form.addField(ROOMNAME, XDataField.TEXT_SINGLE).setLabel("Room name");
        form.addField(ROOMDESC, XDataField.TEXT_SINGLE).setLabel("Room description");
        addBoolean(form, CHANGESUBJECT, "Occupants may change the subject");
        // "0" means no occupant limit; getMaxUsers also reads any unparsable value as 0.
        XDataField f = form.addField(MAXUSERS, XDataField.TEXT_SINGLE);
        f.setLabel("Maximum number of occupants (0: no limit)");
        f.setValue("0");
        // All three roles are selected and offered, so by default every role's presence is
        // broadcast and getMessageOnlyRoles gives 0.
        f = form.addField(PRESENCEBROADCAST, XDataField.LIST_MULTI);
        f.setLabel("Roles whose presence is broadcast");
        String[] roles = { "moderator", "participant", "visitor" };
        for (int i = 0; i < roles.length; i++)
            f.addValue(roles[i]);
        for (int i = 0; i < roles.length; i++)
            f.addOption(roles[i]);
        addBoolean(form, PERSISTENT, "Make the room persistent");
        addBoolean(form, PUBLIC, "Make the room public");
        addBoolean(form, MODERATED, "Make the room moderated");
        addBoolean(form, MEMBERSONLY, "Make the room members-only");
        addBoolean(form, PASSWORDPROTECTED, "Password required to enter");
        form.addField(ROOMSECRET, XDataField.TEXT_SINGLE).setLabel("Password");
        return form;
    }

    /**
     * Each boolean field starts false.
     */
    private static void addBoolean(XDataForm form, String var, String label) {
        XDataField f = form.addField(var, XDataField.BOOLEAN);
        f.setLabel(label);
        f.setBooleanValue(false);
    }

    /**
     * The configuration of a room from its stored form (an x:data form, or an element holding
     * one): the default form with the stored fields put in. The room name defaults to the room's
     * node.
     */
    static XDataForm buildConfigForm(StreamEndPoint session, StreamElement cfg, JID room) {
        return configForm(session.getDataFactory(), cfg, room);
    }

    private static XDataForm configForm(StreamDataFactory sdf, StreamElement cfg, JID room) {
        XDataForm form = getDefaultConfigForm(sdf);
        // cfg may be the form itself or an element that holds one; with neither, the defaults
        // stand.
        StreamElement stored = (cfg instanceof XDataForm) ? cfg : cfg.getFirstElement(XDataForm.NAME);
        if (stored != null) {
            Iterator i = ((XDataForm) stored).listFields().iterator();
            while (i.hasNext()) {
                XDataField f = (XDataField) i.next();
                // A field without a variable name cannot be matched and is skipped.
                if (f.getVar() == null)
                    continue;
                // A stored field replaces the default of the same name, and a field the defaults
                // lack is added too. Replaced fields move to the end of the form.
                XDataField old = form.getField(f.getVar());
                if (old != null)
                    form.remove(old);
                form.add((XDataField) f.copy());
            }
        }
        String name = getRoomName(form);
        if ((name == null || name.length() == 0) && room != null && room.getNode() != null)
            form.getField(ROOMNAME).setValue(room.getNode());
        return form;
    }

    /** Stored configuration XML (or the default one when null) with the room name set. */
    public static String insertDisplayName(JID room, String xml, String display) throws Exception {
        // No session is at hand, so a new data factory from the shared implementation is used.
        StreamDataFactory sdf = jso.createDataFactory();
        // Stored XML is parsed with the jabber:client importer and merged over the defaults; with
        // null XML the default form is used.
        XDataForm form = (xml != null) ? configForm(sdf, _importer.read(xml), room)
                                       : getDefaultConfigForm(sdf);
        // The display name given replaces any stored name.
        form.getField(ROOMNAME).setValue(display);
        return form.toString();
    }

    private static String value(XDataForm form, String var) {
        // A null form, such as a room without configuration, reads as null for every field.
        return form == null ? null : form.getFieldValue(var);
    }

    private static boolean isTrue(XDataForm form, String var) {
        String v = value(form, var);
        // Only "1" or "true" in any case counts as true; any other value, or none, is false.
        return "1".equals(v) || "true".equalsIgnoreCase(v);
    }

    /** Members-only room. */
    static boolean isRestricted(XDataForm form) {
        return isTrue(form, MEMBERSONLY);
    }

    static boolean isModerated(XDataForm form) {
        return isTrue(form, MODERATED);
    }

    static boolean isPasswordProtected(XDataForm form) {
        return isTrue(form, PASSWORDPROTECTED);
    }

    static boolean isPersistent(XDataForm form) {
        return isTrue(form, PERSISTENT);
    }

    static boolean isPublic(XDataForm form) {
        return isTrue(form, PUBLIC);
    }

    /** A room shared with the peer servers of a cluster. */
    static boolean isDistributed(XDataForm form) {
        return isTrue(form, DISTRIBUTED);
    }

    static boolean canChangeSubject(XDataForm form) {
        return isTrue(form, CHANGESUBJECT);
    }

    static String getRoomName(XDataForm form) {
        return value(form, ROOMNAME);
    }

    static String getRoomDescription(XDataForm form) {
        return value(form, ROOMDESC);
    }

    /** The occupant limit; 0 or less means none. */
    static int getMaxUsers(XDataForm form) {
        // A missing field throws NullPointerException and non-digits throw NumberFormatException;
        // both give 0. For example " 25 " gives 25 and "many" gives 0.
        try {
            return Integer.parseInt(value(form, MAXUSERS).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The access values (mask) of the roles whose presence is not broadcast: the roles missing
     * from muc#roomconfig_presencebroadcast. 0 when the form has no such field.
     */
    static int getMessageOnlyRoles(XDataForm form) {
        // No such field means every role's presence is broadcast.
        if (form == null || form.getField(PRESENCEBROADCAST) == null)
            return 0;
        List roles = form.listFieldValues(PRESENCEBROADCAST);
        int mask = 0;
        // Owners (16) go with moderators (8). For example, a field holding only "moderator" gives
        // 4 | 2 = 6, hiding participants' and visitors' presence.
        if (!roles.contains("moderator"))
            mask |= 8 | 16;
        if (!roles.contains("participant"))
            mask |= 4;
        if (!roles.contains("visitor"))
            mask |= 2;
        return mask;
    }

    /** True when an occupant of this access only exchanges messages (its presence is not sent). */
    static boolean messageOnly(int mask, int access) {
        // With mask 6, access 4 gives 4 & 6 = 4, so the occupant only exchanges messages; access 8
        // gives 0, so its presence is broadcast.
        return (mask & access) != 0;
    }

    /**
     * Appends the password given in the join presence to pass, and tells whether it opens the
     * room (always true for a room without password).
     */
    static boolean checkSecret(XDataForm config, Packet presence, StringBuffer pass) {
        // The password is read from the muc x of a join, or else from a muc#user x.
        StreamElement x = presence.getFirstElement(NSI_MUC);
        if (x == null)
            x = presence.getFirstElement(NSI_USER);
        StreamElement password = (x == null) ? null : x.getFirstElement("password");
        // The given password is appended even when the room has none, so the caller sees what was
        // sent.
        if (password != null)
            pass.append(password.normalizeTrimText());
        if (!isPasswordProtected(config))
            return true;
        String secret = value(config, ROOMSECRET);
        // The whole buffer is compared with the secret, so callers must pass an empty buffer.
        return pass.toString().equals(secret == null ? "" : secret);
    }

    //-------------------------------------------------
    // Discoverable
    //-------------------------------------------------

    /** The service, a room (identity, features, room info form), or an error for an occupant. */
    public PacketError fillInfo(Packet packet, DiscoInfoQuery query, JID jid, String node, StreamEndPoint session) {
        // With no node the query is about the service: its identity and namespace.
        if (jid == null || !jid.hasNode()) {
            query.addIdentity(getCategory(), getType(), getName());
            String[] ns = getNamespaces();
            for (int i = 0; i < ns.length; i++)
                query.addFeature(ns[i]);
            return null;
        }
        StreamDataFactory sdf = session.getDataFactory();
        // Occupant JIDs answer no disco#info.
        if (jid.hasResource())
            return sdf.createPacketError(PacketError.CANCEL, "feature-not-implemented");
        try {
            // jid has no resource here, so it is a bare room JID; a stored room gets loaded.
            GroupChat gc = findGroupChat(session, jid);
            if (gc == null)
                return sdf.createPacketError(PacketError.CANCEL, "item-not-found");
            XDataForm config = gc.getConfiguration();
            // roomName falls back to the node when the room has no name.
            query.addIdentity(getCategory(), getType(), roomName(gc));
            query.addFeature(NAMESPACE);
            // Each pair adds exactly one feature, as chosen by the room's configuration.
            query.addFeature(isPersistent(config) ? "muc_persistent" : "muc_temporary");
            query.addFeature(isPublic(config) ? "muc_public" : "muc_hidden");
            query.addFeature(isPasswordProtected(config) ? "muc_passwordprotected" : "muc_unsecured");
            query.addFeature(isRestricted(config) ? "muc_membersonly" : "muc_open");
            query.addFeature(isModerated(config) ? "muc_moderated" : "muc_unmoderated");
            query.add(gc.getRoomInfo(session));
            return null;
        } catch (Exception e) {
            Log.printStackTrace(e);
            return sdf.createPacketError(PacketError.CANCEL, "internal-server-error");
        }
    }

    /** The rooms of the service (stored and active ones), or the occupants of a room. */
    public PacketError fillItems(Packet packet, DiscoItemsQuery query, JID jid, String node, StreamEndPoint session) {
        try {
            // For a room, its occupants are listed, and the query is given as both the result and
            // the pattern.
            if (jid != null && jid.hasNode()) {
                GroupChat gc = findGroupChat(session, bareJID(jid));
                if (gc == null)
                    return session.getDataFactory().createPacketError(PacketError.CANCEL, "item-not-found");
                gc.queryItems(session, query, query);
                return null;
            }
            Set ids = new HashSet();
            // The stored rooms found for this user; a null result just adds nothing.
            String[] stored = getStorageProvider().search(session.getUser(), "*", false);
            if (stored != null)
                ids.addAll(Arrays.asList(stored));
            // Without a JID the service is taken as muc. plus the session's own domain.
            String domain = (jid != null) ? jid.getDomain() : SERVICE_PREFIX + session.getJID().getDomain();
            // The lock is held while iterating so rooms put or removed by other threads cannot
            // break the iteration.
            synchronized (_rooms) {
                for (Iterator i = _rooms.values().iterator(); i.hasNext();) {
                    GroupChat gc = (GroupChat) i.next();
                    if (gc.getJID().getDomain().equalsIgnoreCase(domain))
                        ids.add(gc.getJID().toString());
                }
            }
            // Each id goes through findGroupChat, so listing loads stored rooms into the active
            // table. Only rooms whose configuration is public are listed.
            for (Iterator i = ids.iterator(); i.hasNext();) {
                GroupChat gc = findGroupChat(session, new JID((String) i.next()));
                if (gc != null && isPublic(gc.getConfiguration()))
                    query.addItem(gc.getJID(), null, roomName(gc));
            }
            return null;
        } catch (Exception e) {
            Log.printStackTrace(e);
            // The exception text goes into the error so the client can see the cause.
            PacketError pe = session.getDataFactory().createPacketError(PacketError.CANCEL, "internal-server-error");
            pe.setText(e.toString());
            return pe;
        }
    }

    private static String roomName(GroupChat gc) {
        String name = gc.getRoomName();
        // An empty or missing name falls back to the room's node.
        return (name == null || name.length() == 0) ? gc.getJID().getNode() : name;
    }

    public PacketError updateItems(Packet packet, DiscoItemsQuery query, JID jid, StreamEndPoint session) {
        // Rooms cannot be added or removed through disco.
        return session.getDataFactory().createPacketError(PacketError.MODIFY, "feature-not-implemented");
    }

    public String getName() {
        return "Chat Rooms";
    }

    public String getCategory() {
        return "conference";
    }

    public String getType() {
        return "text";
    }

    public String[] getNamespaces() {
        return new String[] { NAMESPACE };
    }

    /**
     * Adds nothing and reports no error.
     */
    public PacketError fillAgentInfo(StreamElement agentElement, StreamEndPoint session) {
        return null;
    }

    /**
     * Adds nothing and reports no error.
     */
    public PacketError fillBrowseInfo(JID jid, StreamElement query, StreamEndPoint session) {
        return null;
    }

    /**
     * AccessControlHelper decides with the service's domain and the target JID's domain, null when
     * no JID is given.
     */
    public boolean discoverableBy(StreamEndPoint ep, JID jid, String domain) {
        return AccessControlHelper.isSearchAllowed(ep, AccessControlHelper.GROUP_CHAT, domain,
            (null == jid) ? null : jid.getDomain());
    }
}
