/*
 * Runs one server-side chat room. Occupants are tracked in two tables, one keyed by nickname and
 * one by full session JID. Roles and affiliations map onto one numeric access scale: 1 none or
 * outcast, 2 visitor, 4 participant or member, 8 admin or moderator, 16 owner. Messages and
 * presence reach occupants through the notify mechanism inherited from EndPoint. Affiliations are
 * held both as one XML element and as an index by JID, and are loaded and saved through the
 * handler's ConferenceStore; initialize must run before anything reads that index or the
 * configuration form. In distributed rooms, changes made by locally hosted sessions are also
 * broadcast to peer servers, and an optional single moderator can vet private messages from
 * visitors.
 */
package com.meltatra.im.server;

import com.sun.im.provider.AccessControlList;
import com.sun.im.provider.ConferenceStore;
import com.sun.im.provider.PolicyProvider;
import com.sun.im.provider.RealmException;
import com.sun.im.provider.ServerConference;
import com.sun.im.service.CollaborationPrincipal;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.JSOImplementation;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.StreamObject;
import org.jabberstudio.jso.x.disco.DiscoItemsQuery;
import org.jabberstudio.jso.x.xdata.XDataField;
import org.jabberstudio.jso.x.xdata.XDataForm;
import org.netbeans.lib.collab.util.StringUtility;
import org.netbeans.lib.collab.xmpp.JIDUtil;
import org.netbeans.lib.collab.xmpp.jso.iface.x.muc.Affiliation;

/**
 * This class represents a single Group Chat. The core functionality of the
 * group chat is implemented here. GroupChatHandler uses an instance of this
 * class.
 */
public class GroupChat extends EndPoint implements ServerConference {
    static JSOImplementation jso = JSOImplementation.getInstance();

    /** Hashtable to hold the members. Key is the nickname */
    private Hashtable      _nick2member = new Hashtable();

    /** Hashtable to hold the members. Key is the ID */
    private Hashtable      _jid2member  = new Hashtable();

    /**
     * Built lazily by getAccessControlList and set back to null when a persistent room's
     * affiliations change, so the next call rebuilds it from the new entries.
     */
    private AccessControlListImpl _acl;

    /*
     * Max number of occupants in the conference. <= 0 means no limits
     */
    private int              _maxUsers    = -1;

    /*
     * Access permission given to an anonymous user
     */
    private int              _defaultAccess;

    private int              _moderatorPresent = 0;

    // For id's with an existing affiliation, so role can be determined
    // quickly
    private Map              _affiliationsIndex;

    /**
     * Admin-namespace element holding the affiliation items. updateAffiliation keeps it in step
     * with _affiliationsIndex, and its string form is what gets written to the store.
     */
    private StreamElement    _affiliations;

    /**
     * Room configuration form. The default access, capacity, message-only mask and distributed
     * flag are all derived from it, in initialize and again in saveConfiguration.
     */
    private XDataForm        _config;

    /**
     * Handler's storage provider cast to ConferenceStore. It loads and saves affiliations and
     * configuration, and removes the room record on destroy.
     */
    private ConferenceStore  _store;

    private GroupChatHandler handler;

    /**
     * Holds recent messages and the current subject for replay to joining occupants; its capacity
     * comes from the static maxStanzas at construction time.
     */
    private GroupChatHistory _history;

    /**
     * Roles whose presence is not broadcast. It is tested together with a member's access through
     * GroupChatHandler.messageOnly, and such members receive only their own presence.
     */
    private int              _messageOnlyMask = 0;
    /**
     * True when the room is shared with peer servers; isHosted and every PeerServer.broadcast call
     * here depend on it.
     */
    private boolean          _distributed     = false;

    /**
     * Filter set passed to notify instead of null when the packet being relayed arrived from a
     * peer server.
     */
    private static EndPoint.NotifyFilter[] _NoRemoteFilters = {
                                             _NoRemoteNotifyFilter                           };

    /**
     * The single occupant currently moderating, or null. handleModeratedPresence sets and clears
     * it, and the private removeMember clears it when that occupant leaves.
     */
    private Member           moderator;

    /**
     * Values of the type attribute on the moderation action element. Only submit is set here; the
     * others arrive from the moderator and are interpreted in handleModeratedMessage.
     */
    public static final String MODERATION_SUBMIT = "submit";
    public static final String MODERATION_ACCEPTED = "accepted";
    public static final String MODERATION_PENDING = "pending";
    public static final String MODERATION_MODIFIED = "modified";
    public static final String MODERATION_REJECTED = "rejected";
    public static final String ATTR_TYPE = "type";
    public static final String ATTR_FROM= "from";
    /**
     * Namespace of the moderation extension. In presence, its start and stop elements begin and
     * end moderation; in a message, its x element marks the message as moderated.
     */
    public static final String MODERATION_NAMESPACE = "sun:xmpp:moderation";
    public static final NSI NSI_START = new NSI("start", MODERATION_NAMESPACE);
    public static final NSI NSI_STOP = new NSI("stop", MODERATION_NAMESPACE);
    public static final NSI NSI_MESSAGE = new NSI("x", MODERATION_NAMESPACE);
    /**
     * The action, reason and originator child names carry no namespace of their own.
     */
    public static final NSI NSI_ACTION = new NSI("action", null);
    public static final NSI NSI_REASON = new NSI("reason", null);
    public static final NSI NSI_ORIGINATOR = new NSI("originator", null);
    
    /**
     * @param role -
     *            one of moderator/participant/visitor/none
     * @param affiliation -
     *            one of owner/admin/member/outcast/none
     * @returns an access value. (@see GroupChatHandler)
     */
    public static int role2access(String role, String affiliation) {
        int access;
        if (role.equals("moderator")) {
            if (affiliation != null && affiliation.equals("owner")) {
                access = 16;// "owner";
            } else {
                access = 8;// "admin";
            }
        } else if (role.equals("participant")) {
            access = 4;// participant";
        } else if (role.equals("visitor")) {
            // "visitor";
            access = 2;
        } else { // none or anything else, map to none
            // "none";
            access = 1;
        }
        return access;
    }

    /**
     * Works by thresholds, so any int maps to a role: 0 or 1 gives none, 2 or 3 visitor, 4 to 7
     * participant, and 8 or more moderator, owner's 16 included.
     */
    private static String access2role(int access) {
        String role = null;
        if (access < 2) {
            role = "none";
        } else if (access < 4) {
            role = "visitor";
        } else if (access < 8){
            role = "participant";
        } else {
        	role = "moderator";
        }
        return role;
    }

    /**
     * Without a role, an absent or "none" affiliation yields the room default.
     */
    protected int affiliation2access(String affiliation) {
        return affiliation2access(affiliation, null);
    }

    /**
     * @param affiliation -
     *            one of owner/admin/member/outcast/none
     * @returns an access value. (@see GroupChatHandler)
     */
    protected int affiliation2access(String affiliation, String role) {

        int access = 0;
        int defaultAccess = getDefaultAccess();
        
        if (affiliation == null || affiliation.equals("none")) {
            if ("visitor".equals(role)) {
                access = 2;
            } else {
                access = defaultAccess;
            }
        } else {
            if (affiliation.equals("outcast")) {
                // "outcast";
                access = 1;
            } else if (affiliation.equals("member")) {
                // "member";
                access = 4;
            } else if (affiliation.equals("admin")) {
                // "admin";
                access = 8;
            } else if (affiliation.equals("owner")) {
                // "owner";
                access = 16;
            }
        }
        return access;
    }

    /**
     * Visitor and participant levels map to member only when the room default is below them, and
     * to none when the default already grants them. In a restricted room (default 1), access 4
     * gives member; in an open room (default 4), access 4 gives none.
     */
    protected String access2affiliation(int access) {
        String affiliation = null;

        int defaultAccess = getDefaultAccess();
        if (access < 2) {
            affiliation = "outcast";
        } else if (access < 4) {
            // participants go to member which is parsed as
            // participant
            if (defaultAccess < 2) {
                affiliation = "member";
            } else {
                affiliation = "none";
            }
        } else if (access < 8) {
            if (defaultAccess < 4) {
                affiliation = "member";
            } else {
                affiliation = "none";
            }
        } else if (access < 16) {
            affiliation = "admin";
        } else {
            affiliation = "owner";
        }
        return affiliation;
    }

    /**
     * Access for users with no affiliation entry. Restricted is tested first, so a room flagged
     * both restricted and moderated gets 1.
     */
    protected int getDefaultAccess(){
         if (GroupChatHandler.isRestricted(_config))
            return 1;
         else if (GroupChatHandler.isModerated(_config))
            return 2;
         else
            return 4;
    }

    /**
     * Archiving happens only on the server hosting the session, and only while the handler's
     * archive is enabled.
     */
    boolean archiveEnabled(StreamEndPoint session) {
        return isHosted(session) && handler._archive.enabled();
    }

    /**
     * Passing a null session makes isHosted true, so this reduces to the configuration's
     * persistent flag.
     */
    protected boolean isPersistent() {
        return isPersistent(null);
    }

    protected boolean isPasswordProtected(){
        return GroupChatHandler.isPasswordProtected(_config);
    }

    protected String getRoomName(){
        return GroupChatHandler.getRoomName(_config);
    }
    
    protected boolean isPersistent(StreamEndPoint session) {
        return isHosted(session) && GroupChatHandler.isPersistent(_config);
    }

    /**
     * Static switch for saving history with persistent rooms; the static block at the end of the
     * class may replace it from server settings.
     */
    static boolean persistHistory = false;

    protected  boolean persistHistory(StreamEndPoint session){
         return persistHistory && isHosted(session) && GroupChatHandler.isPersistent(_config);
    }


    /**
     * A session counts as remote only when the room is distributed and the session is hosted on a
     * peer; a null session always counts as hosted.
     */
    boolean isHosted(StreamEndPoint session){
    	return !_distributed || session == null || !session.hostedOnPeer();
    }
    
    boolean isDistributed(){
    	return _distributed;
    }
    
    protected GroupChat(GroupChatHandler handler, String jid) {
        this(handler, new JID(jid));
    }

    /**
     * Affiliations and configuration are not loaded here. initialize must be called before any
     * method that reads _affiliationsIndex or _config.
     */
    protected GroupChat(GroupChatHandler handler, JID jid) {
        super(jid);
        this.handler = handler;
        _store = (ConferenceStore)handler.getStorageProvider();
        // History capacity comes from the static maxStanzas, set in the static block when the
        // class loads.
        _history = new GroupChatHistory(this, maxStanzas);
    }

    protected ConferenceStore getStore() {
        return _store;
    }

    protected void configure(StreamEndPoint session, StreamElement config) {
    }

    /**
     * Looks up by full session JID and returns null for a session that is not an occupant.
     */
    protected String getNickname(JID jid) {
        Member m = (Member)_jid2member.get(jid);
        if (m != null) {
            return m.nick;
        }
        return null;
    }

    /**
     * Builds the list once and caches it. First each affiliation entry is added, including
     * expanded group members, at its affiliation level; then each current occupant is added with
     * its live access. Names the realm cannot resolve are added by JID string, and an entry that
     * raises RealmException is skipped without notice.
     */
    public synchronized AccessControlList getAccessControlList() {
        if (_acl == null) {
            _acl = new AccessControlListImpl(getDefaultAccess());
            Iterator iter = _affiliationsIndex.values().iterator();
            while (iter.hasNext()) {
                StreamElement item = (StreamElement)iter.next();
                String jid = item.getAttributeValue("jid");
                try {
                    CollaborationPrincipal p = RealmManager.getUser(jid);
                    int access = affiliation2access(item
                            .getAttributeValue("affiliation"));
                    if (p != null)
                        _acl.addPrincipal(p, access);
                    else
                        _acl.addPrincipal(jid, null, access);

                } catch (RealmException re) {
                }
            }
            Iterator memberIter = _jid2member.values().iterator();
            while (memberIter.hasNext()) {
                Member member = (Member) memberIter.next();
                // Occupants are keyed by bare JID here, matching the affiliation keys.
                String jid = member.getSession().getBareJID().toString();
                 try {
                     CollaborationPrincipal p = RealmManager.getUser(jid);
                     if (p != null)
                         _acl.addPrincipal(p,member.access);
                     else 
                         _acl.addPrincipal(jid,null,member.access);
                }catch(RealmException re){
                }
            }
        }
        return _acl;
    }


    /**
     * Posts a room message from an occupant. Access must be at least 4, so visitors and lower get
     * false. A non-empty subject must pass canSetSubject, and an empty subject element is detached
     * before sending. Peer forwarding happens before local notify, and history is written last.
     */
    protected synchronized boolean addMessage(StreamEndPoint session,
            Packet packet) throws StreamException {

        Member m = (Member)_jid2member.get(session.getJID());
        if (m != null) {
            if (m.getAccess() < 4) {
                if (Log.dbgon()) {
                    Log.debug("[GroupChat:" + getJID() + "] "
                            + m.getInRoomJID()
                            + " attempting to write with access "
                            + m.getAccess());
                }
                return false;
            }
            boolean hasSubject = false;
            // Check for subject
            StreamElement subjectElement = packet
                    .getFirstElement("subject");
            if (subjectElement != null) {
                String subj = subjectElement.normalizeText();
                if (subj != null && subj.length() > 0) {
                    if (!canSetSubject(m, packet, subjectElement))
                        return false;
                    hasSubject = true;
                } else {
                    subjectElement.detach();
                }
            }
            // Only senders hosted here are forwarded to peers, so a packet received from a peer is
            // not sent back out.
            if (_distributed && !session.hostedOnPeer())
            	PeerServer.broadcast(packet, null, true);
            EndPoint.NotifyFilter[] filters = null;
            if (_distributed && PeerServer.isPacketFromPeer(packet))
                filters = _NoRemoteFilters;

            notify(packet, session, m.getInRoomJID(), filters);

            boolean hasBody = false;

            StreamElement bodyElement = packet
                    .getFirstElement("body");
            if (bodyElement != null) {
                String body = bodyElement.normalizeText();
                // A body that is only whitespace does not count, so such a message is relayed but
                // not stored in history.
                if (body != null && !"".equals(body.trim()))
                    hasBody = true;
            }

            // Add to history
            // Don't add if it doesnt have a subject or body
            if ((hasBody || hasSubject) && packet instanceof Message) {
                // History gets a copy whose sender is the occupant's in-room JID; the packet
                // already sent is left as it was.
                Message msg = (Message) packet.copy();
                msg.setFrom(m.getInRoomJID());
                _history.add(msg, session);
            }

            if (Log.dbgon())
                Log.debug("[GroupChat:" + getJID()
                        + "] sent message to all from: " + m.getInRoomJID());
            return true;
        }
        Log.warning("[GroupChat:" + getJID()
                + "] non-participant attempting to post message: "
                + session.getJID());
        return false;
    }

    /**
     * Private message to one occupant. The sender must be an occupant, otherwise false. An unknown
     * target nickname drops the packet but still returns true.
     */
    protected boolean addMessage(StreamEndPoint session, Packet packet,
            String nick) throws StreamException {

        Member sender = (Member)_jid2member.get(session.getJID());

        if (sender != null) {
            Member m = (Member)_nick2member.get(nick);
            if (m != null) {
            	// A false result means handleModeratedMessage has already sent an error, so the
            	// packet is dropped while true is returned.
            	if (packet.getFirstElement(NSI_MESSAGE) != null && !handleModeratedMessage(session, packet, sender, m))
            		return true;
                // Readdressed from the sender's in-room JID to the target's real session JID, so
                // the target never sees the sender's real address.
                packet.setFrom(sender.getInRoomJID());
                packet.setTo(m.getJID());
                m.session.send(packet);
            }
            return true;
        }
        Log.warning("[GroupChat:" + getJID()
                + "] non-participant attempting to post private message: "
                + session.getJID());
        return false;
    }

    /**
     * With no action element, a visitor is submitting a message to the moderator: submit is
     * stamped on it and true lets the caller forward it. With an action, only the moderator may
     * send it. Pending and rejected go back to the visitor unchanged. Accepted and modified are
     * also reposted to the room as a groupchat message. Any other type gets an error and false.
     */
    protected boolean handleModeratedMessage(StreamEndPoint session, Packet packet, Member from, Member to) throws StreamException {
        StreamElement message = packet.getFirstElement(NSI_MESSAGE);
        StreamElement action = message.getFirstElement(NSI_ACTION);
        // Message to indicate a pending message posted to the moderator
        if (action == null) {
        	
        	if (!to.equals(moderator)) {
                from.session.sendError(packet, PacketError.CANCEL, "bad-request", "Moderation request can be posted only to the moderator");
                return false;
        	}
           
        	// Access must be exactly 2, so only visitors submit; participants post directly
        	// through addMessage.
        	if (from.getAccess() != 2) {
                from.session.sendError(packet, PacketError.CANCEL, "bad-request", "Moderation request can be posted only by a visitor");
                return false;
            }
        	
        	
        	action = from.session.getDataFactory().createElementNode(NSI_ACTION);
			action.setAttributeValue(ATTR_TYPE, MODERATION_SUBMIT);
			message.add(action);
        	
			return true;
        } else {
        	
        	if (!from.equals(moderator)) {
				from.session.sendError(packet, PacketError.AUTH,
						"not-allowed",
						"Message status can be changed only by moderator");
				return false;
			}
        	
        	String type = action.getAttributeValue(ATTR_TYPE);
        	if (MODERATION_PENDING.equals(type) || MODERATION_REJECTED.equals(type)) {
        		return true;
        	} else if (MODERATION_ACCEPTED.equals(type) || MODERATION_MODIFIED.equals(type)) {
        		// Works on a copy because the caller still forwards the original, with its action,
        		// back to the visitor.
        		Packet p = (Packet)packet.copy();
        		p.setType(Message.GROUPCHAT);
        		message = p.getFirstElement(NSI_MESSAGE);
        		message.clear();
        		p.setTo(getJID());
        		StreamElement orig = from.session.getDataFactory().createElementNode(NSI_ORIGINATOR);
        		// The originator is the visitor's full session JID, since to is the visitor here.
        		orig.setAttributeValue(ATTR_FROM, to.getJID().toString());
        		message.add(orig);
        		// Reposted through the handler using the moderator's session, so it goes through
        		// addMessage with the moderator's access.
        		handler.handleChatMessage(session, p);
        		return true;
        	} else {
        		from.session.sendError(packet, PacketError.CANCEL,
					"bad-request", "Invalid action: " + type);
        		return false;
        	}
        }
    }
    
    /**
     * Returns null on success, and also when the session has already joined. Any refusal comes
     * back as a PacketError. Locally hosted sessions are checked for nickname conflict, duplicate
     * session, outcast affiliation, password, capacity, minimum access and policy, in that order.
     * Sessions hosted on a peer skip all of these checks and the peer broadcast.
     */
    protected synchronized PacketError addMember(StreamEndPoint session,
            Packet packet, String nick, StreamElement roleElement,
            boolean creation) throws StreamException {

        StreamDataFactory sdf = session.getDataFactory();

        // Save copy for notifications
        Packet origPacket = (Packet) packet.copy();

        String sBareJID = session.getBareJID().toString();

        String sAffiliation = null;

        StreamElement affiliationElement = getAffiliation(sBareJID);

        if (affiliationElement != null) {
            sAffiliation = affiliationElement
                    .getAttributeValue("affiliation");
        }

        // checkSecret fills this with the supplied password, which is later handed to the policy
        // provider.
        StringBuffer pass = new StringBuffer(16);
        JID newjid = session.getJID();
        boolean localSession = !session.hostedOnPeer();
        if (localSession){
        if (_nick2member.get(nick) != null) { // key is nickname
            PacketError pe = sdf.createPacketError(PacketError.MODIFY,
                    "conflict");
            pe.setText("The nickname '" + nick + "' is already in use");

            return pe;
        }

        // A second join from the same session returns null with no error and no second entry.
        if (_jid2member.get(newjid) != null) {
            return null;
        }

        // Check outcast list
        if (sAffiliation != null && sAffiliation.equals("outcast")) {
            PacketError pe = sdf.createPacketError(PacketError.CANCEL,
                    "not-allowed");
            return pe;
        }

        // check password
        if (!GroupChatHandler.checkSecret(_config, packet, pass)) {
            PacketError pe = sdf.createPacketError(PacketError.CANCEL,
                    "not-allowed");
            pe.setText("Password Required");
            return pe;
        }

        // check max users
        if (_maxUsers > 0 && _nick2member.size() >= _maxUsers) {
            // Group is full
            PacketError pe = sdf.createPacketError(PacketError.CANCEL,
                    "service-unavailable");
            pe.setText("This conference is full.  Try again later");
            return pe;
        }
        }
        Member newm = new Member(this, session, nick);
        newm.setPresence(packet);
        
        // Add <item> extension
        // jid
        // affiliation
        // nick
        // role
        if (affiliationElement != null) {
        	
        	// Update role even if roleElement is not null (for moderated user)
        	StreamElement role = (StreamElement) affiliationElement.copy();
        	// With an affiliation entry, the role element is a copy of that entry plus the
        	// nickname. The role comes from the entry, or else from the affiliation: admin gives
        	// 8, and 8 maps to moderator.
        	role.setAttributeValue("nick", nick);            
        	String r = affiliationElement.getAttributeValue("role");
        	if (r != null) {
        		role.setAttributeValue("role", r);
        	} else {
	            role.setAttributeValue("role", access2role(affiliation2access(sAffiliation)));
	        }
        	newm.setRole(role);
        	
        	// A requested role only changes the role string through setRole, which refuses one
        	// above what the affiliation allows.
        	if (roleElement != null) {
        		// role element should have only nick, role
        		newm.setRole(roleElement);
        	}
            
        } else {
            // role element should have affiliation, role
            StreamElement role;
            if (roleElement != null) {
                role = roleElement;
                // With no affiliation entry, the requested item is passed to updateAffiliation,
                // which keeps it in the index only if it carries an affiliation attribute.
                updateAffiliation(sBareJID, role);
            } else {
                // The default role follows the room default: a moderated room gives 2, which maps
                // to visitor.
                String sRole = access2role(getDefaultAccess());
                role = session.getDataFactory().createElementNode(
                        GroupChatHandler.NSI_ITEM);
                role.setAttributeValue("role", sRole);
            }
            role.setAttributeValue("jid", sBareJID);
            role.setAttributeValue("nick", nick);
            newm.setRole(role);
        }
        
        // Start or stop moderation requested at join time. If refused, an error has already been
        // sent and the joiner is never added, though null is returned.
        if (packet.getFirstElement(null, MODERATION_NAMESPACE) != null) {
        	if (!handleModeratedPresence(session, packet, newm))
        		return null;
        }
        
        if (localSession) {
 	        // A Member starts with access 0, so a join whose requested role setRole refused also
 	        // ends here as forbidden.
 	        if (newm.getAccess() < 2) {
            // not allowed to see the room
            if (Log.dbgon())
                Log.debug("[GroupChat:" + getJID() + "] rejecting "
                        + session.getJID() + " access=" + newm.getAccess());
            return sdf.createPacketError(PacketError.AUTH,
                    "forbidden");
        }
        
        // Check if user is allowed to be in the room with this nick name
        // "role"
        PolicyProvider.AccessLevelResult wouldBeResult = PolicyProvider
                .getAccessLevelResult(newm.getAccess());
        // The policy provider may lower the level. A lower AccessLevelResult demotes the member to
        // the matching role; any other result that is not ALLOWED rejects the join with the
        // provider's condition and text.
        PolicyProvider.Result alr = RealmManager.getPolicyProvider()
                .getConferenceAccess(session.getUser(), getJID().toString(),
                        pass.toString(), wouldBeResult);

        if (alr instanceof PolicyProvider.AccessLevelResult) {
            if (((PolicyProvider.AccessLevelResult) alr).getAccessLevel() < wouldBeResult
                    .getAccessLevel())
                newm
                        .setRole(access2role(((PolicyProvider.AccessLevelResult) alr)
                                        .getAccessLevel()));
        } else {
            if (alr != null && !PolicyProvider.ALLOWED.equals(alr)) {
                if (Log.dbgon())
                    Log.debug("[GroupChat:" + getJID() + "] rejecting "
                            + session.getJID() + " access=" + newm.getAccess());
                PacketError pe = sdf.createPacketError(PacketError.AUTH, alr
                        .getStandardCondition());
                pe.setText(alr.getMessage());
                return pe;
            }
        }

        // Peers get the untouched copy only after every local check has passed.
        if (_distributed)
            PeerServer.broadcast(origPacket, null, true);
        }

        // Add the user extension
        StreamElement x = packet
                .getFirstElement(GroupChatHandler.NSI_USER);

        if (x == null) {
            x = session.getDataFactory().createElementNode(
                    GroupChatHandler.NSI_USER, null);
            packet.add(x);
        }
        StreamElement statusElement = null;
        // Status code 201 marks a join that created the room. It is detached after notification,
        // so the stored presence, which is this same packet, does not keep it.
        if (creation) {
            statusElement = sdf.createElementNode(GroupChatHandler.NSI_STATUS,
                    null);
            statusElement.setAttributeValue("code", "201");
            x.add(statusElement);
        }
       
        
        // Both tables are updated together, and every removal must drop both entries to keep them
        // in step.
        _jid2member.put(newjid, newm);
        _nick2member.put(nick, newm);  
        // Only sessions hosted here get the room listener and the session's room registration.
        if (isHosted(session)) {
        	addListener(session);
        	session.addGroupChat(this);
        }
        
        // Send all members' presence to new member
        Iterator i = _nick2member.values().iterator();
        while (i.hasNext()) {
            Member m = (Member) i.next();
            if (!GroupChatHandler.messageOnly(_messageOnlyMask, m.getAccess())) {
            
            	Packet p = (Packet) m.getPresence().copy();

            	if (m == newm)
            		continue;

                p.setFrom(m.getInRoomJID());
                p.setTo(session.getJID());
                if (moderator != null && moderator.equals(m))
                	p.add(session.getDataFactory().createElementNode(NSI_START));
                session.send(p);
            }
        }

        // Notify existing members
        if (!GroupChatHandler.messageOnly(_messageOnlyMask, newm.getAccess())) {
            EndPoint.NotifyFilter[] filters = null;
            if (_distributed && PeerServer.isPacketFromPeer(origPacket))
                filters = _NoRemoteFilters;
            notify(packet, session, newm.getInRoomJID(), filters);            
        } else if (isHosted(session)) {
        	Packet myp = (Packet) newm.getPresence().copy();
        	myp.setTo(newm.getJID());
        	session.send(myp);
        }
        
        
        if (statusElement != null)
            statusElement.detach();

        // The cached list is patched only for non-persistent rooms; persistent rooms drop the
        // cache when affiliations change.
        if (_acl != null && !isPersistent())
            _acl.addPrincipal(session.getUser(),newm.getAccess());
        
        // Push to Archive
        if (isHosted(session) && archiveEnabled(session))
            handler._archive.onJoin(getJID().toString(), sBareJID);
            
        // History is replayed after the presence exchange, and only to sessions hosted here.
        if (isHosted(session))
        	sendMessageHistory(session, packet);
        if (Log.dbgon())
            Log.debug("[GroupChat:" + getJID() + "] added " + newjid
                    + " nick=" + newm.nick + " jid=" + newm.getJID()
                    + " access=" + newm.getAccess() + " size=" + size());
        return null;
    }

    /**
     * With no history element in the join's MUC extension, defaultMaxStanzas is used with no
     * character or time limit. Otherwise each attribute is parsed, and an unparsable value stays
     * at -1. Seconds become milliseconds, so seconds="60" gives 60000. Any failure is logged
     * rather than thrown, so history problems never fail the join.
     */
    void sendMessageHistory(StreamEndPoint session, Packet packet){
        StreamElement historyFilter = null;
        StreamElement userExt = packet.getFirstElement(GroupChatHandler.NSI_MUC);
        if (userExt != null) {
            historyFilter = userExt.getFirstElement("history");

        }
        try {

            if (historyFilter == null) {

                _history.deliver(session,
                        defaultMaxStanzas, -1, -1);
            } else {
                int maxStanzas = -1;
                int maxChars = -1;
                long seconds = -1;

                String sMaxStanzas = historyFilter
                        .getAttributeValue("maxstanzas");
                if (sMaxStanzas != null) {
                    try {
                        maxStanzas = Integer.parseInt(sMaxStanzas);
                    } catch (Exception e) {
                    }

                }
                String sMaxChars = historyFilter
                        .getAttributeValue("maxchars");
                if (sMaxChars != null) {
                    try {
                        maxChars = Integer.parseInt(sMaxChars);
                    } catch (Exception e) {
                    }

                }

                String sSeconds = historyFilter
                        .getAttributeValue("seconds");
                if (sSeconds != null) {
                    try {
                        seconds = Long.parseLong(sSeconds) * 1000;
                    } catch (Exception e) {
                    }

                }
                _history.deliver(session, maxStanzas, maxChars, seconds);
            }
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
    }


    protected synchronized boolean removeMember(StreamEndPoint session)
        throws Exception {
        // Needs no nickname: getMember falls back to the session JID.
        Member m = getMember(session, null);
        if (m != null) {
        	// Create a packet indicating the user left the room
            Presence p = (Presence)session.getDataFactory().createPacketNode(
                    PresenceHandler.NAME, Presence.class);
            p.setType(Presence.UNAVAILABLE);
            p.setFrom(session.getJID());
            p.setTo(getInRoomJID(session.getJID()));
            removeMember(session, p, m);
            return true;
        }
        return false;
    }

    /**
     * The nickname must belong to this session, otherwise false. A moderation request is handled
     * first; if refused, true is returned and the occupant stays.
     */
    protected synchronized boolean removeMember(StreamEndPoint session, Packet packet, String nick) throws Exception {
        Member m = getMember(session, nick);
        if (m != null) {
        	if (packet != null && packet.getFirstElement(null, MODERATION_NAMESPACE) != null) {
        		if (!handleModeratedPresence(session, packet, m))
        			return true;
        	}
            removeMember(session, packet, m);
            return true;
        }
        Log.warning("[GroupChat:" + getJID()
                + "] trying to remove non-member nick=" + nick + " jid="
                + session.getJID() + " size=" + size());
        return false;
    }

    /**
     * Order matters. The presence is updated, moderation is ended if needed, and the room is
     * notified, all before the tables are cleared and the listener removed. Then peers are told,
     * and an empty room is torn down. The session argument is the one acting, which may be an
     * admin removing someone else.
     */
    private void removeMember(StreamEndPoint session, Packet packet, Member m) throws Exception {
        if (Log.dbgon())
            Log.debug("[GroupChat:" + getJID() + "] removing " + m.getJID()
                    + " nick=" + m.nick + " size=" + size());
        if (packet != null) {
        	m.setPresence(packet);
        } else {
        	// With no packet, the stored presence object itself is marked unavailable and used.
        	packet = m.getPresence(); 
        	packet.setType(Presence.UNAVAILABLE);
        }
        // The moderator leaving ends moderation, and the stop element tells the others.
        if (moderator != null && moderator.equals(m)) {
        	packet.add(session.getDataFactory().createElementNode(NSI_STOP));
        	moderator = null;
        }
        	
        if (!GroupChatHandler.messageOnly(_messageOnlyMask, m.getAccess())) {
            EndPoint.NotifyFilter[] filters = null;
            if (_distributed && PeerServer.isPacketFromPeer(packet))
                filters = _NoRemoteFilters;
            notify(m.getPresence(), session, m.getInRoomJID(), filters);
        } else if (isHosted(m.session)) {
        	        	
            m.session.send(m.getPresence());
        }

        _jid2member.remove(m.getJID());
        _nick2member.remove(m.nick);
        if (isHosted(m.session)) {
        	removeListener(m.session);
        	m.session.removeGroupChat(this);
        }
        
        // Forwarding depends on the acting session, not the removed one, so peers learn of
        // removals made here.
        if (_distributed && !session.hostedOnPeer())
        	PeerServer.broadcast(packet, null, true);
        
        // When the last occupant leaves, all listeners go; a non-persistent room also deregisters
        // from the handler and closes its archive.
        if (size() == 0) {
            removeAllListeners();
            if (!isPersistent()) {
                // Deregister from the handler
                handler.remove(this);
                if (archiveEnabled(session))
                    handler._archive.onClose(getJID().toString(), session.getUser().getUID());
            }
        }
        if (Log.dbgon())
            Log.debug("[GroupChat:" + getJID() + "] " + m.getJID()
                    + " removed nick=" + m.nick + " size=" + size());
        // Archive
        if (archiveEnabled(session)) {
            // For an emptied room this leave record follows the close record above.
            handler._archive.onLeave(getJID().toString(), m.getSession().getBareJID().toString());
            if (_acl != null && !isPersistent())
                _acl.removePrincipal(m.session.getUser());
        }
    }

    protected synchronized int size() {
        return _nick2member.size();
    }


    /**
     * Moves the occupant to a new nickname and notifies the room. The new name is not checked
     * against _nick2member here, so an existing entry under it would be replaced.
     */
    protected synchronized boolean updateNickName(StreamEndPoint session,
            Packet packet, String nick) throws Exception {
        Member m = (Member) _jid2member.get(session.getJID());
        if (m == null)
            return false;
        String oldNick = m.getNickName();
        m.updateNick(nick);
        m.setPresence(packet);
        _nick2member.remove(oldNick);
        _nick2member.put(nick, m);
        notify(packet, session, m.getInRoomJID(), null);
        return true;
    }

    /**
     * Presence change from an occupant. Moderation requests are handled first, and only those
     * presences are forwarded to peers here. A refused request returns true with nothing changed.
     */
    protected synchronized boolean updateMember(StreamEndPoint session,
            Packet packet, String nick, StreamElement role) throws Exception {
        Member m = getMember(session, nick);
        if (m != null) {
            if (packet.getFirstElement(null, MODERATION_NAMESPACE) != null) {
            	if (!handleModeratedPresence(session, packet, m))
            		return true;
            	if (_distributed && !session.hostedOnPeer())
                	PeerServer.broadcast(packet, null, true);
            }
            if (role != null)
                m.setRole(role);
            // The packet becomes the stored presence, and setPresence puts the role element into
            // its user extension.
            m.setPresence(packet);
            if (!GroupChatHandler.messageOnly(_messageOnlyMask, m.getAccess()))
                notify(packet, session, m.getInRoomJID(), null);
            else
                session.send(m.getPresence());
            
            if (Log.dbgon())
                Log.debug("[GroupChat:" + getJID() + "] updated " + m.getJID()
                        + " nick=" + m.nick + " size=" + size());
            return true;
        }
        return false;
    }
    
    
    /**
     * Requires IMPolicyManager.canModerate and access of at least 8. Start succeeds only when no
     * one moderates, and stop only when someone does. A presence with neither element returns true
     * and changes nothing. Each refusal sends an error to the session and returns false.
     */
    private boolean handleModeratedPresence(StreamEndPoint session, Packet packet,
			Member m) {
		/*
		 * Request to start or stop moderating
		 */

		if (IMPolicyManager.canModerate(session.getUser()) && m.getAccess() >= 8) {
			if (packet.getFirstElement(NSI_START) != null) {
				if (moderator != null) {
					session.sendError(packet, PacketError.CANCEL, "forbidden", "Cannot have more than one moderator for the room");
					return false;
				} else {
					moderator = m;
				}
			} else if (packet.getFirstElement(NSI_STOP) != null) {
				if (moderator == null) {
					session.sendError(packet, PacketError.CANCEL, "bad-request", "No moderator for the room");
					return false;
				}
				moderator = null;
			}
			return true;
		}
		session.sendError(packet, PacketError.AUTH, "not-authorized", "Not authorized to moderate the room");
		return false;
	}

    protected synchronized boolean hasNickname(String nick) throws Exception {
        return _nick2member.get(nick) != null;
    }
    
	private void assertMemberValidity(Member member, JID jid) throws Exception {
		assert (jid == null || member.equals(jid));	    	
    	if (jid != null && !member.equals(jid)) {
    		Log.warning("[GroupChat:" + getJID()
    	    		 + "] nickname/session mismatch: jid=" + jid + " nick=" + member.nick);
    	    	throw new Exception("[GroupChat:" + getJID()
    	    		 + "] nickname/session mismatch: jid=" + jid + " nick=" + member.nick);
    	 }    
    }
    
    /**
     * A non-blank nickname takes priority; when a JID is also given, the nickname's member must
     * have that session JID, otherwise the result is null. A null or blank nickname falls back to
     * the JID table. If both are missing, the result is null.
     */
    private Member getMember(String nick, JID jid) throws Exception {
    	Member m = null;
    	if (nick != null && nick.trim().length() != 0) {
	        m = (Member) _nick2member.get(nick);    	        
	        if (m != null && jid != null) {
	            if (!m.equals(jid)) {
	            	m = null;
	            }
	        }
    	} else if (jid != null) {	    	
	        m = (Member)_jid2member.get(jid);	     
    	} 
        return m;
    }
    
    private Member getMember(StreamEndPoint session, String nick) throws Exception {
    	return getMember(nick, session.getJID());
    }

    protected synchronized boolean hasMember(String nick, JID jid) throws Exception {
        return getMember(nick, jid) != null;
    }
    
    protected JID getMemberJID(String nick) {
    	Member p = (Member) _nick2member.get(nick);
    	if (p != null) {
    		return p.getJID();
    	}
    	return null;
    }

	protected StreamEndPoint getMemberEndPoint(String nick) {
        Member p = (Member)_nick2member.get(nick);
        if (p != null) {
            return p.session;
        }
        Log.info("[GroupChat:" + getJID()
                        + "] nickname not found: " + nick);
        return null;
    }

    /**
     * Returns 0, below every real level, for an unknown nickname.
     */
    public int getMemberAccess(String nick) {
        Member p = (Member)_nick2member.get(nick);
        if (p != null) {
            return p.access;
        }
        return 0;
    }

    /**
     * Returns a copy so the caller's readdressing leaves the stored presence alone. The addresses
     * are set as a client would send them, from the real JID to the in-room JID. Returns null for
     * a non-occupant or a missing presence.
     */
    public Packet getMemberPresence(StreamEndPoint session) {

        Member m = (Member)_jid2member.get(session.getJID());
        if (m != null) {
          Packet p = m.getPresence();
          if (p != null) {
              p = (Packet)p.copy();
              p.setTo(m.getInRoomJID());
              p.setFrom(m.getJID());
          }
          return p;

        }
        return null;
    }
    
    /**
     * Set role of a member
     * 
     * @param session
     * @param item -
     *            <item> element has jid, nick and role. Note one of them is
     *            needed to be able to find the participant
     */
    public synchronized boolean setMemberRole(StreamEndPoint session,
            StreamElement item) throws Exception {
        String nick = item
                .getAttributeValue("nick");

        String sBareJID = item.getAttributeValue("jid");
        JID jid = null;
        if (sBareJID != null)
            jid = new JID(sBareJID);

        Member p = getMember(nick, jid);

        if (sBareJID == null && p != null) {                	        
            sBareJID = p.getSession().getBareJID().toString();
        }
        
        if (sBareJID == null)
            return false;

        // 1 is used when the target is neither an occupant nor in the affiliation index.
        int access = 1;
        
        if (p != null){
            access = p.getAccess();
        } else {
            // no participant fetch affiliation from memory
            StreamElement aItem = (StreamElement) _affiliationsIndex
                    .get(sBareJID);
            if (aItem != null) {
                access = affiliation2access(aItem
                        .getAttributeValue("affiliation"));
            }
        }
        StreamElement element = (StreamElement)_affiliationsIndex.get(session.getBareJID().toString());

        if (element == null) {
            return false;
        }
        // Check if self:
        // Only owner can edit/demote owner himself
        // all other admin/owner are allowed to change
        //
        if (sBareJID.equals(session.getBareJID().toString())) {
            if (access != 16) {
                Log.warning("Lowering the access level for yourself is not allowed");
                return false;
            }
        } else {

            String affiliation = item
                    .getAttributeValue("affiliation");
            // An absent affiliation counts as 1 in this comparison.
            int newAccess = 1;
            if (affiliation != null) {
                newAccess = affiliation2access(affiliation);
            }

            int cAccess = affiliation2access(element.getAttributeValue("affiliation"));
        
      
            
            // change from owner to owner is allowed
            if (cAccess != 16) {
                if (cAccess <= access || cAccess <= newAccess) {
                    if (Log.dbgon())
                            Log.debug("You have access levels lower or equivalent to the requested access level for other user");
                        return false;
                }
            } 
        }
        String affiliation = item
                .getAttributeValue("affiliation");

        // update the affiliation
        if (affiliation != null) {
            if (p != null && p.setAffiliation(item))
                publishRole(p);

            if (affiliation.equals("outcast") && p != null) {
                // Outcasts are removed with the requester's session, so peer forwarding follows
                // the requester.
                removeMember(session, null, p);
            }

	        
            // updateAffiliation stores a detached copy of the item under the bare JID.
            updateAffiliation(sBareJID, item);

            if (Log.dbgon())
                Log.debug("[GroupChat:" + getJID() + "] new affiliation: jid="
                        + sBareJID + " affiliation=" + affiliation);
            if (isPersistent(session)) {
                // The cached list is dropped so the next request rebuilds it with the new entry.
                _acl = null;
                _store.saveAffiliations(getJID().toString(), _affiliations
                        .toString());
            }
        }

        if (p != null) {
	        String role = item.getAttributeValue("role");
	        if (role != null) {
	            // Role none removes the occupant; any other role goes through setRole, which may
	            // refuse it, and is then republished.
	            if (role.equals("none")) {
	                // none == removed
	                removeMember(session, null, p);
	            } else {
	                p.setRole(role);
	                publishRole(p);
	            }
	        }
            Log.warning("[GroupChat:" + getJID() + "] new role: nick="
                    + p.nick + " role=" + p.getRole());
        }
        return true;
    }

    /**
     * When the room disallows subject changes, only levels 4 and below are refused; admins and
     * owners may always set it. Visitors never get here, since addMessage already requires 4.
     */
    protected boolean canSetSubject(Member m, Packet packet, StreamElement subjectElement)throws StreamException {

        if (m.getAccess() <= 4 && !GroupChatHandler.canChangeSubject(_config)) {
                    if (Log.dbgon()) {
                        Log.debug("[GroupChat:" + getJID() + "] "
                                + m.getInRoomJID()
                                + " attempting to change subject with access "
                                + m.getAccess());
                    }
                    return false;
        }
        return true;

    }

    /**
     * Requires an entry at admin or owner level; without an entry the result is false whatever the
     * room default.
     */
    public boolean isAdmin(String bareJID) {
        StreamElement item = getAffiliation(bareJID);
        if (item == null)
            return false;
        return affiliation2access(item
                .getAttributeValue("affiliation")) >= 8;
    }

    /**
     * With no entry, the user counts as outcast only in a restricted room (default 1). With an
     * entry, its role is passed too, so a visitor role with no affiliation gives 2 and is not an
     * outcast.
     */
    public boolean isOutcast(JID bareJID) {
        StreamElement item = getAffiliation(bareJID.toString());
        if (item == null){
            if (Log.dbgon())
                Log.debug("[GroupChat:" + getJID() + "] isOutcast " + bareJID + " no affiliation default = " + getDefaultAccess());
            return getDefaultAccess() == 1;
        }
        if (Log.dbgon())
            Log.debug("[GroupChat:" + getJID() + "] isOoutcast " + bareJID + " affiliation = " + item);
        return affiliation2access(item
                .getAttributeValue("affiliation"),
                item.getAttributeValue("role")) == 1;
    }

    
    /**
     * The JID's string form must match an index key; with no entry, the room default is returned.
     */
    public int getAccessByJID(JID jid) {
    	StreamElement item = getAffiliation(jid.toString());
    	if (item == null)
    		return getDefaultAccess();
    	
    	return affiliation2access(item
                .getAttributeValue("affiliation"));
    }
    /**
     * Expects the entry to carry an affiliation attribute, since equals is called on it.
     */
    public boolean isOwner(String bareJID) {
        StreamElement item = getAffiliation(bareJID);
        if (item == null)
            return false;
        return item
                .getAttributeValue("affiliation").equals(
                        "owner");
    }

    /**
     * The key is the jid string as stored by index or updateAffiliation, so callers pass bare
     * JIDs.
     */
    public StreamElement getAffiliation(String jid) {
        StreamElement elt = (StreamElement)_affiliationsIndex.get(jid);
        if (Log.dbgon())
            Log.debug("[GroupChat:" + getJID() + "] " + jid + " affiliation="
                    + elt);
        return elt;
    }

    /**
     * Loads affiliations from the store, or starts with an empty admin element, and indexes them
     * with groups expanded. It then loads the stored configuration or clones the handler's default
     * form, and derives capacity, message-only mask and distribution from it. Stored history is
     * loaded only for a persistent room with persistHistory on.
     */
    public void initialize(StreamEndPoint session) throws Exception {

        // Load affiliations

        String xml = _store.loadAffiliations(getJID().toString());
        if (xml != null) {
            _affiliations = session.importElement(AbstractHandler.parseXML(xml));
        } else {
            _affiliations = session.getDataFactory().createElementNode(
                    GroupChatHandler.NSI_ADMIN, null);
        }

        // Index the affiliations
        _affiliationsIndex = index(session, _affiliations);

        // Load the configuration
        xml = _store.loadConfiguration(getJID().toString());
        StreamElement config = null;
        if (xml != null) {
            _config = GroupChatHandler.buildConfigForm(session, session
                    .importElement(AbstractHandler.parseXML(xml)), getJID());
        } else {
            _config = (XDataForm) ((StreamObject) handler.getDefaultConfigForm(session))
                    .clone();
        }

        _maxUsers = GroupChatHandler.getMaxUsers(_config);
        _messageOnlyMask = GroupChatHandler.getMessageOnlyRoles(_config);
        setDistributed(GroupChatHandler.isDistributed(_config));
        if (isPersistent()&& persistHistory){
            _history.load();
        }
    }

    private void setDistributed(boolean b){
    	_distributed = b;
    }
    
    /**
     * Builds a result-type roominfo form. The occupant count is taken from the session table, and
     * the description field appears only when the configuration has one.
     */
    XDataForm getRoomInfo(StreamEndPoint session) {
       StreamDataFactory sdf = session.getDataFactory();
       XDataForm form = (XDataForm)sdf.createElementNode(XDataForm.NAME,XDataForm.class);
       form.setType(XDataForm.RESULT);
       XDataField formType = form.addField("FORM_TYPE", XDataField.HIDDEN);
       formType.setValue("http://jabber.org/protocol/muc#roominfo");

       XDataField subject = form.addField("muc#roominfo_subject", XDataField.TEXT_SINGLE);
       subject.setValue(_history.getSubject());

       XDataField occupants = form.addField("muc#roominfo_occupants", XDataField.TEXT_SINGLE); 
       occupants.setValue(Integer.toString(_jid2member.size()));
    
       String desc = GroupChatHandler.getRoomDescription(_config);
       if (desc != null) {
           XDataField f = form.addField("muc#roominfo_description", XDataField.TEXT_SINGLE);
           f.setValue(desc);
       }
       XDataField change_subject = form.addField("muc#roomconfig_changesubject", XDataField.BOOLEAN);
       change_subject.setBooleanValue(GroupChatHandler.canChangeSubject(_config));
       return form;
    }

    /*
     * Updates the affiliations list. Deletes previous affiliations. Passed in
     * query should have all/only affiliations, since it replaces the previous
     * list.
     * 
     * Changes the roles for active members based on new affiliations.
     */
    public synchronized boolean updateAffiliations(StreamEndPoint session,
            StreamElement query) throws Exception {

        // Build new affiliations
        HashMap newAffiliationIndex = new HashMap();

        StreamElement newAffiliations = session.getDataFactory().createElementNode(
                GroupChatHandler.NSI_ADMIN, null);

        Iterator iter = query.listElements(
                "item")
                .iterator();
        while (iter.hasNext()) {
            StreamElement item = (StreamElement) iter.next();
            String uid = item.getAttributeValue("jid");
            String affiliation = item.getAttributeValue("affiliation");
            if (session.getBareJID().equals(uid)){
                if (!Affiliation.OWNER.equals(affiliation)){
                    Log.info("[GroupChat:" + getJID()
                        + "] owner trying to remove own affiliation: " + uid);
                    return false;
                }
            }
            StreamElement newItem = updateAffiliation(uid, item);
            newAffiliations.add(newItem);
            newAffiliationIndex.put(uid, newItem);
        }

        // Remove/change to none
        // For active members, change the roles
        Iterator i = null;
        LinkedList removals = new LinkedList();

        i = _jid2member.values().iterator();
        while (i.hasNext()) {
            Member m = (Member) i.next();
            String sjid = m.getSession().getBareJID().toString();

            StreamElement newaff = (StreamElement) newAffiliationIndex
                    .get(sjid);
            StreamElement oldaff = (StreamElement) _affiliationsIndex.get(sjid);

            // Occupants with neither an old nor a new entry keep their current role.
            if (m != null && (newaff != null || oldaff != null)) {
                if ((newaff == null && getDefaultAccess() < 2)
                        || (newaff != null && Affiliation.OUTCAST.equals(newaff
                                .getAttributeValue("affiliation")))) {
                    removals.add(m);
                } else if (m.setAffiliation(newaff)) {
                    if (Log.dbgon()){
                        Log.debug("[GroupChat:" + getJID()
                            + "] role is changing for active member: " + sjid);
                    }
                    publishRole(m);
                } 
            }
        }

        // Need to delay removal to avoid concurrent modification
        Iterator removalIter = removals.iterator();
        while (removalIter.hasNext()) {
            try {
                Member m = (Member) removalIter.next();
                removeMember(session, null, m);
            } catch (Exception e) {
                Log.printStackTrace(e);
                Log.warning("[GroupChat:" + getJID() + "] Failed to remove member: "+e.toString());
            }
        }
        // For persistent rooms the cache is dropped and the new list is saved before it replaces
        // the current one.
        if (isPersistent(session)) {
            _acl = null;
            if (Log.dbgon()){
                Log.debug("[GroupChat:" + getJID() + "] saveaffiliations about to save");
            }
            _store.saveAffiliations(getJID().toString(), newAffiliations
                    .toString());
        }
        // Both structures are swapped in together at the end, so index and element stay matched.
        _affiliations = newAffiliations;
        _affiliationsIndex = newAffiliationIndex;

        return true;
    }

    public XDataForm getConfiguration() {
        return _config;
    }

    /**
     * Returns null before initialize has set the form.
     */
    public String getProperty(String name) {
        if (_config != null)
            return _config.getFieldValue(name);
        return null;
    }

    public String getSubject() {
        return _history.getSubject();
    }

    /**
     * Merges submitted fields into the current form. List-multi fields have all their values
     * replaced, other known fields get the single value, and unknown fields are copied in. Derived
     * settings are then recomputed. Roles are reset only when the default access drops: going from
     * open (4) to moderated (2), occupants without affiliation fall from participant to visitor
     * and are republished.
     */
    public void saveConfiguration(StreamEndPoint session, XDataForm config)
            throws Exception {
        
        int oldAccess = getDefaultAccess();

        if (Log.dbgon())
            Log.debug("[GroupChat:" + getJID() + "] saving config");

        Iterator i = config.listFields().iterator();
        while (i.hasNext()) {
            XDataField f = (XDataField) i.next();
            XDataField f1 = _config.getField(f.getVar());
            if (f1 != null) {
                if (XDataField.LIST_MULTI.equals(f1.getType())) {
                    f1.clearValues();
                    Iterator j = f.listValues().iterator();
                    while (j.hasNext()) {
                        f1.addValue((String) j.next());
                    }
                } else
                    f1.setValue(f.getValue());
            } else
                _config.add((XDataField) f.copy());

        }

        _maxUsers = GroupChatHandler.getMaxUsers(_config);
        _messageOnlyMask = GroupChatHandler.getMessageOnlyRoles(_config);
        setDistributed(GroupChatHandler.isDistributed(_config));
        if (Log.dbgon())
            Log.debug("[GroupChat:" + getJID() + "] reseting roles");

        if (getDefaultAccess() < oldAccess) {
            resetRoles();
        }

        if (isHosted(session)) {
	        // Saves when the merged form is persistent or the submitted one is, and writes the
	        // affiliations alongside.
	        if (isPersistent() || GroupChatHandler.isPersistent(config)) {
	            if (Log.dbgon())
	                Log.debug("[GroupChat:" + getJID()
	                        + "] committing updated config");
	            _store.saveConfiguration(getJID().toString(), _config.toString());
	            _store.saveAffiliations(getJID().toString(), _affiliations
	                    .toString());
	        } else {
	            if (Log.dbgon())
	                Log.debug("[GroupChat:" + getJID() + "] not persistent");
	        }
        }
    }

    /**
     * Sends each occupant's stored presence to peers, addressed from the real JID to the in-room
     * JID as in a client join. The stored presence object itself is readdressed.
     */
    protected void broadcastMembershipToPeers() {
        
    	Iterator i = _nick2member.values().iterator();
        while (i.hasNext()) {
            Member m = (Member) i.next();            
            Packet p = m.getPresence();
            p.setFrom(m.getJID());
            p.setTo(m.getInRoomJID());
            PeerServer.broadcast(p);
        }
        
    }
    /*
     * Returns a Map with each jid as keys and items as values. The jids include
     * individual users and the members of groups.
     * 
     * Note affiliations map could be of the form
     *  user1 owner
     *  user2 member
     *  group1 outcast
     * This method expands each group into its members and adds that information to the map
     * This map is then used to lookup affliations using ids.
     */
    private Map index(StreamEndPoint session, StreamElement elt) {
        HashMap m = new HashMap();
        Iterator iter = elt.listElements(
                "item").iterator();
        while (iter.hasNext()) {
            StreamElement item = (StreamElement) iter.next();
            JID jid = new JID(item.getAttributeValue("jid"));

            // A JID with no node but a resource is treated as a group, with the resource decoded
            // into a directory DN. An unknown group, or a failed lookup, keeps the item under the
            // group JID. Each member of a found group shares the same item object, and later items
            // overwrite earlier ones for the same JID.
            if (jid.getNode() == null || "".equals(jid.getNode())) {
                // group
                if (jid.getResource() != null) {
                    String dn = JIDUtil.decodedResource(jid);
                    if (Log.dbgon())
                        Log.debug("[GroupChat] LDAP group dn to check: "
                                + dn);

                    NMSGroup group = null;
                    try {
                        group = RealmManager.getGroup(session.getUser(), dn, false);
                        if (group == null) {
                            m.put(item.getAttributeValue("jid"), item);
                        } else {
                            // Iterate through list of members
                            // Create affiliation item for each one
                            IMPrincipal[] principals = group.getMembers();
                            for (int i = 0; i < principals.length; i++) {
                                IMPrincipal p = principals[i];
                                m.put(p.getJID().toString(), item );
                            }
                        }
                    } catch (Exception e) {
                        m.put(item.getAttributeValue("jid"), item);
                    }
                } else {
                    m.put(item.getAttributeValue("jid"), item);
                }

            } else {
                m.put(item.getAttributeValue("jid"), item);
            }
        }
        return m;
    }

    /**
     * Removes any old entry for the JID from both the index and the element, then stores a copy
     * with its jid forced to uid. Only a copy that has an affiliation attribute is re-added, so an
     * item without one deletes the entry. The copy is returned either way.
     */
    private StreamElement updateAffiliation(String uid, StreamElement item) {
        
        StreamElement oldItem = (StreamElement) _affiliationsIndex.remove(uid);

        if (oldItem != null)
            _affiliations.remove(oldItem);

        item = (StreamElement) item.copy(); // detach first
        item.setAttributeValue("jid", uid);

        if (item.getAttributeValue("affiliation") != null) {
            _affiliationsIndex.put(uid, item);
            _affiliations.add(item);

            if (Log.dbgon())
                Log.debug("[GroupChat:" + getJID() + "] added affiliation: "
                        + item);
        }
        return item;
    }


    /**
     * With a jid or nick pattern, only the matching occupant's role element is returned. Otherwise
     * the pattern filters by role over occupants, or by affiliation over index entries, or lists
     * every occupant. A disco items query gets disco items; any other element gets role or
     * affiliation elements added.
     */
    public void queryItems(StreamEndPoint session, StreamElement queryElement, StreamElement itemPattern){

        // query for specific jid
        JID jid = null;
        String sJID = itemPattern.getAttributeValue("jid");
        if (sJID != null) {
            jid = new JID(sJID);
        }

        String nick = itemPattern.getAttributeValue("nick");
        DiscoItemsQuery discoQuery = null;
        if (queryElement instanceof DiscoItemsQuery){
            discoQuery = (DiscoItemsQuery)queryElement;
        }

        if (nick == null && jid == null) {
            String role = itemPattern.getAttributeValue("role");
            String affiliation = itemPattern.getAttributeValue("affiliation");
            if (role != null && role.trim().length() > 0){
                int access = GroupChat.role2access(role, null);
                Iterator i = _nick2member.values().iterator();
                while (i.hasNext()) {
                    Member m = (Member) i.next();
                    // Owners are counted as moderators. role2access("moderator", null) is 8, so a
                    // moderator query matches both owners (16) and admins (8).
                    int acc = m.getAccess() == 16 ? 8 : m.getAccess();

                    if (acc == access) {
                        if (discoQuery != null)
                            discoQuery.addItem(m.getJID(), m.nick, null);
                        else
                            queryElement.add(m.getRoleElement());
                    }
                } 
            } else if (affiliation != null && affiliation.trim().length() > 0){
                
                // Because the index expands groups, each group member is listed separately here.
                Iterator i = _affiliationsIndex.values().iterator();
                while (i.hasNext()) {
                    StreamElement item = (StreamElement)i.next();
                    if (item.getAttributeValue("affiliation").equals(affiliation)) {
                        if (discoQuery != null)
                            discoQuery.addItem(new JID(item.getAttributeValue("jid")), null, null);
                        else
                            queryElement.add((StreamElement)item.copy());
                    }
                }

            } else {
                Iterator i = _nick2member.values().iterator();
                while (i.hasNext()) {
                    Member m = (Member) i.next();
                    if (discoQuery != null)
                        discoQuery.addItem(m.getJID(), m.nick, null);
                    else
                        queryElement.add(m.getRoleElement());
                }
            }
        } else {
            Member m;
            try {
                m = getMember(nick, jid);
                if (m != null) {
                    queryElement.add(m.getRoleElement());
                }
            } catch (Exception e) {
                Log.printStackTrace(e);
            }
                
        }
    }

    /**
     * Sends each occupant hosted here an unavailable presence. It carries role none, affiliation
     * none and a copy of the destroy element. The stored record is removed for persistent rooms
     * and the archive closed. The member tables are not cleared here, and each member's stored
     * presence and role element are modified in place.
     */
    protected synchronized void destroy(StreamEndPoint session, StreamElement destroyElement) {

        StreamDataFactory sdf = session.getDataFactory();
        Iterator i = _nick2member.values().iterator();
        while (i.hasNext()) {
            Member m = (Member) i.next();
            if (!isHosted(m.getSession()))
            	continue;
            Packet p = m.getPresence();
            p.setType(Presence.UNAVAILABLE);
            p.setFrom(m.getInRoomJID());
            p.setTo(m.getJID());
            p.clearElements();
            StreamElement ext = sdf
                    .createExtensionNode(GroupChatHandler.NSI_USER);
            StreamElement item = m.getRoleElement();
            item.setAttributeValue("role", "none");
            item.setAttributeValue("affiliation", "none");
            item.add((StreamElement) destroyElement.copy());
            ext.add(item);
            p.add(ext);
            m.session.send(p);
        }
        
        try {
            if (isPersistent(session)) {
                _store.destroy(getJID().toString());
            }
        } catch (Exception e) {
            Log.warning("[GroupChat:" + getJID() + "] Failed to destroy: "+e.toString());
        }
        if (archiveEnabled(session))
            handler._archive.onClose(getJID().toString(), session.getUser().getUID());
    }

    /**
     * An occupant whose access has dropped below 2 is removed instead of republished. Otherwise
     * the stored presence is stripped of its child elements and rebuilt with only the user
     * extension and role item. It is then sent to the room, or only to the occupant when its role
     * is message-only.
     */
    private void publishRole(Member m) {
        if (Log.dbgon())
            Log.debug("[GroupChat:" + getJID() //$NON-NLS-1$
                    + "] publishing role: " + m.getRoleElement());
        if (m.getAccess() < 2) {
            try {
                removeMember(m.session, null, m);
            } catch (Exception e) {
                Log.printStackTrace(e);
                Log.warning("[GroupChat:" + getJID() + "] Failed to remove member: "+e.toString());
            }
            return;
        }
        StreamDataFactory sdf = m.session.getDataFactory();

        Packet p = m.getPresence();
        p.setFrom(m.getInRoomJID());
        p.setTo(m.getJID());
        p.clearElements();
        StreamElement ext = sdf.createExtensionNode(GroupChatHandler.NSI_USER);
        StreamElement item = m.getRoleElement();
        ext.add(item);

        p.add(ext);
        try {
            if (!GroupChatHandler.messageOnly(_messageOnlyMask, m.getAccess())) {
                notify(p, null, m.getInRoomJID(), null);
            } else
                m.session.send(m.getPresence());
        } catch (Exception e) {
            Log.warning("[GroupChat:" + getJID() + "] Failed to publish role: "+e.toString());
        }
    }

    /**
     * Republishes each occupant whose access resetRole changed.
     */
    private synchronized void resetRoles() {

        Iterator i = _nick2member.values().iterator();
        while (i.hasNext()) {
            Member m = (Member) i.next();
            if (m.resetRole()){
                publishRole(m);
            }
        }
    }

    /*
     * Returns the jid of the group chat if jid is not another member in the
     * room.
     */
    JID getInRoomJID(JID jid) {
        Member m = null;
        if (jid != null)
            m = (Member) _jid2member.get(jid);
        if (m != null)
            return m.getInRoomJID();
        return getJID();
    }

    /**
     * One occupant: nickname, session, numeric access, stored presence and role item. The role
     * item carries the role, affiliation, nick and jid attributes. Equality is decided by session,
     * and a Member also compares equal to its StreamEndPoint or its session JID, which getMember
     * relies on.
     */
    class Member {

        Object x;

        String nick;

        /**
         * Stays 0 until setRole, setAffiliation or resetRole assigns a level.
         */
        int access;

        StreamEndPoint session;

        Packet presence;

        StreamElement role;

        GroupChat gc;

        JID inRoomJID;

        public String toString() {
            return super.toString() + " -> nick : " + nick + " , access : " + access + " , presence : "
                + presence + " , inRoomJID : " + inRoomJID;
        }

        Member(GroupChat gc, StreamEndPoint s, String n) {
            this.nick = n;
            this.session = s;
            this.gc = gc;
            // The in-room JID is the room's node and domain with the nickname as resource.
            this.inRoomJID = new JID(gc.getJID().getNode(), gc.getJID()
                    .getDomain(), nick);
        }

        /**
         * Expects presence and role to be set already. The caller must move the entry in
         * _nick2member itself.
         */
        void updateNick(String n) {
            if (Log.dbgon())
                Log.debug("[groupChat] " + getJID()+"updating nick name from "+ nick + " to " + n);
            nick = n;
            this.inRoomJID = new JID(gc.getJID().getNode(), gc.getJID()
                    .getDomain(), nick);
            presence.setFrom(inRoomJID);
            // update the role element
            role.setAttributeValue("nick", this.nick);

        }

        String getNickName(){
            return nick;
        }
        /**
         * Replaces the children of the presence's first user extension with the role element,
         * creating the extension if absent.
         */
        private void includeUserExt(){
            if (presence != null) {
                List l = presence.listElements(GroupChatHandler.NSI_USER);
                StreamElement x;
                if (!l.isEmpty()) {
                    // invitation
                    x = (StreamElement) l.get(0);
                    x.clearElements();
                } else {
                    x = session.getDataFactory().createElementNode(
                            GroupChatHandler.NSI_USER);
                    presence.add(x);
                }
                x.add(role);
            } else if (Log.dbgon()) {
                Log.debug("[groupChat] " + getJID()+ " no presence. cannot add mux#user ext");
            }
        }
        private void createRole() {
            role = session.getDataFactory().createElementNode(
                    GroupChatHandler.NSI_ITEM);
            role.setAttributeValue("role", access2role(getDefaultAccess()));
            role.setAttributeValue("nick", nick);
            includeUserExt();
        }


        /**
         * Stores the packet itself rather than a copy, and overwrites its sender. Because the role
         * element is placed inside it, later role changes show in the stored presence.
         */
        void setPresence(Packet p) {
            this.presence = p;
            presence.setFrom(getInRoomJID());
            if (role != null) {
                List l = presence.listElements(GroupChatHandler.NSI_USER);

                StreamElement x;

                if (!l.isEmpty()) {
                    // invitation
                    x = (StreamElement) l.get(0);
                    x.clearElements();
                } else {
                    x = session.getDataFactory().createElementNode(
                            GroupChatHandler.NSI_USER);
                    presence.add(x);
                }
                x.add(role);
            }
        }

       /**
        * Returns whether the access level changed. A role attribute on the item is applied
        * directly, without setRole's affiliation cap. Without one, the level comes from resetRole:
        * an admin item with no role gives 8.
        */
       boolean setAffiliation(StreamElement itemElement) {
            String affiliation = null;
            String sRole = null;
            int curAccess = access;

            if (itemElement != null) {
                affiliation = itemElement
                        .getAttributeValue("affiliation");
                sRole = itemElement.getAttributeValue("role");
                if (role == null) {
                    role = (StreamElement)itemElement.copy();
                    includeUserExt();
                } else {
                    role.setAttributeValue("affiliation",affiliation);
                }
            }

            if (role == null) {
                if (sRole == null)
                    sRole = access2role(affiliation2access(affiliation));

                return setRole(sRole) && access != curAccess;
            }
            if (sRole == null) {
                return resetRole();
            }
            role.setAttributeValue("role", sRole);
            access = role2access(sRole, affiliation);
            return access != curAccess;
       }

        /*
         * Reset the participant's role from affiliation. Used if affiliation changes
         */
        boolean resetRole() {

            if (role == null) {
                if (Log.dbgon()) {
                    Log.debug("[groupChat] role is null");
                }
                return true;
            }
            String sRole = role.getAttributeValue("role");
            String affiliation = role
                    .getAttributeValue("affiliation");
            int newAccess = affiliation2access(affiliation);
            if (newAccess != access) {
                access = newAccess;
                role.setAttributeValue("role", access2role(access));
                return true;
            }
            return false;
        }

        /*
         * @param item - role item
         */
       boolean setRole(StreamElement item) {
            if (role == null){
                role = (StreamElement)item.copy();
                includeUserExt();
            }
            return setRole(item.getAttributeValue("role"));
        }


        /**
          * @param sRole - visitor, moderator, participant, none
          */
         boolean setRole(String sRole) {
            if (sRole == null)
                sRole = "participant";
            String affiliation = role.getAttributeValue("affiliation");
            int maxAccess = affiliation2access(affiliation,
                    role.getAttributeValue("role"));
            int newAccess = role2access(sRole, affiliation);
            if (newAccess <= maxAccess) {
                access = newAccess;
                if (role == null)
                    createRole();
                role.setAttributeValue("role", sRole);
                return true;
            } 
            Log.info("[groupChat] " + getJID()+ " cannot have role=" + sRole + " and affiliation=" + affiliation);
            if (Log.dbgon()) {
                Log.debug("[groupChat] " + getJID()+ " newAccess=" + newAccess + " maxAccess=" + maxAccess);
            }
            return false;
        }

        int getAccess() {
            return access;
        }

        StreamElement getRoleElement() {
            return role;
        }

        String getRole() {
            return access2role(access);
        }

        /**
         * Accepts a Member, StreamEndPoint or JID; anything else, or null, is unequal.
         */
        public boolean equals(Object o) {
            if (o == null)
                return false;
            if (o instanceof Member) {
                return ((Member)o).session.equals(this.session);
            }
            if (o instanceof StreamEndPoint) {
                return ((StreamEndPoint)o).equals(this.session);
            }
            if (o instanceof JID) {
                return ((JID)o).equals(this.session.getJID());
            }
            return false;
        }


        JID getJID() {
            return session.getJID();
        }
        
        StreamEndPoint getSession(){
        	return session;
        }
        
        JID getInRoomJID() {
            return inRoomJID;
        }

        Packet getPresence() {
            return presence;
        }
    }

	/**
	 * Settings names and defaults for history: defaultMaxStanzas limits replay when a joiner sends
	 * no history filter, and maxStanzas sizes each room's history.
	 */
	static final String	HISTORY_MAXSTANZAS_DEFAULT = "iim_server.conference.history.maxstanzas.default";
	static int	defaultMaxStanzas	= 0;
	static final String	HISTORY_MAXSTANZAS	= "iim_server.conference.history.maxstanzas";
	static int	maxStanzas	= 10;

	static {
	    // Each setting is parsed separately; a bad value keeps the initial default instead of
	    // failing class loading.
	    ServerConfig sc = ServerConfig.getServerConfig();
	    try {
	    	defaultMaxStanzas = Integer.parseInt(sc.getSetting(HISTORY_MAXSTANZAS_DEFAULT, "0"));	            
	    } catch (Exception e) {
	    }
	    try {
	    	maxStanzas = Integer.parseInt(sc.getSetting(HISTORY_MAXSTANZAS, "10"));	            
	    } catch (Exception e) {
	    }
	    try {
	    	persistHistory = StringUtility.getBoolean(sc.getSetting("iim_server.conference.history.persist", "false"), false);
	    } catch (Exception e) {
	    }
	   
	 }

}
