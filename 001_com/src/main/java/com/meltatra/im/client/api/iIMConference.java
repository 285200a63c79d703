/*
 * Represents a chat room as a Conference and PersonalConference, backed by a network Destination
 * and, while joined, by a Connection that reports room events back through the RoomListener
 * callbacks. Constructors either wrap an existing destination or create a new room on the server,
 * named by the caller or given a generated dot-prefixed temporary name, and some join it at once.
 * Two switch methods translate collaboration access levels to and from network levels. The room's
 * access list is fetched lazily and cached in _dacl before privilege queries and changes. Incoming
 * room messages and user status changes go to the ConferenceListener set at join time.
 */
package com.meltatra.im.client.api;

import com.meltatra.im.net.Connection;
import com.meltatra.im.net.Destination;
import com.meltatra.im.net.DestinationAccessControlList;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.RoomListener;
import com.meltatra.im.net.RoomUserEvent;
import com.meltatra.im.net.iIMPrincipal;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceEventHelper;
import com.sun.im.service.ConferenceEventTuple;
import com.sun.im.service.ConferenceHistory;
import com.sun.im.service.ConferenceListener;
import com.sun.im.service.InviteMessage;
import com.sun.im.service.InviteMessageStatusListener;
import com.sun.im.service.Message;
import com.sun.im.service.PersonalConference;
import com.sun.im.service.PersonalStoreFolder;

import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;

public class iIMConference implements Conference, RoomListener, PersonalConference {

  /**
   * Room this conference stands for; the ACL, connection, properties and names are all read from
   * it, so most methods need it non-null.
   */
  Destination _destination;
  ConferenceListener _listener;
  /**
   * Created by _join and stopped by leave; only meaningful while _joined is true.
   */
  Connection _connection;
  iIMSession _session;
  int _defaultAccess = 16;
  /**
   * Guards _join and leave so that repeated joins open no second connection and leave stops only
   * an active one; both check it under this object's lock.
   */
  boolean _joined = false;
  /**
   * Cached access list, loaded on the first privilege call or written fresh by _setAccess; null
   * means it has not been read yet.
   */
  DestinationAccessControlList _dacl;
  /**
   * Current user's privilege in collaboration levels, recomputed whenever the ACL is loaded or
   * replaced.
   */
  int _privilege;
  Hashtable _messages = new Hashtable();

  /**
   * A leading dot marks the generated temporary names from makeConferenceName, so such rooms count
   * as neither persistent nor public.
   */
  public boolean isPersistent() {
    return !getDestination().startsWith(".");
  }

  public boolean isPublic() {
    return !getDestination().startsWith(".");
  }

  private String makeConferenceName() {
    // Example: a millisecond time of 1000 and a random part of 42 give ".100042"; the two numbers
    // are joined with no separator, and the random part ranges from 0 to 10000.
    return (new StringBuffer().append(".").append(Long.toString((new Date()).getTime())).append(Long.toString(Math.round(Math.random() * 10000.0)))).toString();
  }

  public iIMConference(iIMSession session) {
    _session = session;
  }

  void _getAccess() throws CollaborationException {
    // _dacl must be assigned before the conversion, because a network level of 0 makes
    // Net2CollAccessLevel fall back to _dacl's default.
    _dacl = _session.connectionFactory.getDestinationACL(_destination);
    _privilege = Net2CollAccessLevel(_dacl.getAccess(_session.connectionFactory.getCurrentUser()));
  }

  /**
   * Wraps an existing destination without joining or reading its ACL.
   */
  public iIMConference(iIMSession session, Destination destination) throws CollaborationException {
    _destination = destination;
    _session = session;
  }

  /**
   * Wraps an existing destination and joins at once, passing the note to the connection start.
   */
  public iIMConference(iIMSession session, Destination destination, ConferenceListener listener, String note) throws CollaborationException {
    _destination = destination;
    _listener = listener;
    _session = session;
    _join(note);
  }

  /**
   * The room has to exist before an ACL can be stored for it. The ACL starts with default level
   * 16, then the creator gets net level 14 (admin), then the default is set to the net level of
   * accessLevel and saved again.
   */
  private void createNewRoom(String destination, boolean temp, int accessLevel) throws CollaborationException {
	_destination = new Room(destination, _session.connectionFactory.getServerName());
	_session.connectionFactory.addRoom((Room)_destination, temp);
	_setAccess(16);
	_dacl.add(_session.connectionFactory.getCurrentUser(), DestinationAccessControlList.MANAGE); // make me admin
	// Example: accessLevel 4 becomes network default 6 here, and getDefaultPrivilege later maps 6
	// back to 4.
	_dacl.setDefault(Coll2NetAccessLevel(accessLevel));
	_saveAccess();
  }

  /**
   * Builds a fresh ACL holding only a default entry, stores it on the server at once and
   * recomputes _privilege from it, so the room's earlier list is replaced.
   */
  void _setAccess(int accessLevel) throws CollaborationException {
    _dacl = new DestinationAccessControlList();
    _dacl.setDefault(Coll2NetAccessLevel(accessLevel));
    _session.connectionFactory.setDestinationACL(_dacl, _destination);
    _privilege = Net2CollAccessLevel(_dacl.getAccess(_session.connectionFactory.getCurrentUser()));
  }

  // temporary room with a generated name

  public iIMConference(iIMSession session, int accessLevel) throws CollaborationException {

    _session = session;
    String destination = makeConferenceName();

    // true marks the generated room as temporary when it is added.
    createNewRoom(destination, true, accessLevel);
  }

  // temporary room with a generated name; joins it
  public iIMConference(iIMSession session, ConferenceListener listener, int accessLevel) throws CollaborationException {

    _listener = listener;
    _session = session;
    String destination = makeConferenceName();

    createNewRoom(destination, true, accessLevel);
    // The room and its ACL exist on the server before the connection is opened.
    _join();
  }

  // named
  public iIMConference(iIMSession session, String destination, int accessLevel) throws CollaborationException {
    _session = session;
    // false adds the named room as non-temporary.
    createNewRoom(destination, false, accessLevel);
  }

  // named; joins it
  public iIMConference(iIMSession session, String destination, ConferenceListener listener, int accessLevel) throws CollaborationException {

    _listener = listener;
    _session = session;
    createNewRoom(destination, false, accessLevel);
    _join();
  }

  /**
   * Maps collaboration levels to network levels: 1 to 1, 2 and 8 to 2, 4 to 6, 16 to 14. Because
   * the reverse map turns network 2 into 2, a level of 8 reads back as 2. Any other value throws.
   */
  int Coll2NetAccessLevel(int access) throws CollaborationException {
    switch(access) {
    case 1:
      return 1;
    case 2:
    case 8:
      return 2;
    case 4:
      return 6;
    case 16:
      return 14;
    default:
      throw new CollaborationException("invalid access level: " + access);
    }
  }

  int Net2CollAccessLevel(int access) throws CollaborationException {
    switch(access) {
    case 0:
      // Network 0 is resolved by converting the ACL default, so _dacl must already be set before
      // any conversion that may see 0.
      return Net2CollAccessLevel(_dacl.getDefault());
    case 1:
      return 1;
    case 2:
      return 2;
    case 6:
      return 4;
    case 14:
      return 16;
    default:
      throw new CollaborationException("invalid Net access level: " + access);
    }
  }

  protected void _join() throws CollaborationException {
    _join(null);
  }

  /**
   * Synchronized together with the _joined check so concurrent joins open a single connection; the
   * change listener is registered before start, so this object is already listening when the
   * connection begins.
   */
  protected synchronized void _join(String note) throws CollaborationException {
    if (_joined) {
      return;
    }
    _connection = _session.connectionFactory.createConnection(_destination);
    _connection.addChangeListener(this);
    if (note == null) {
      _connection.start();
    } else {
      _connection.start(note);
    }
    _joined = true;
  }

  public String getDestination() {
    return _destination.getUID().substring(5); // drop the UID prefix
  }

  public void addMessage(Message message) throws CollaborationException {
    try {
      // Joining first makes sure the room connection exists before the message is queued; it does
      // nothing if already joined.
      _join();
      com.meltatra.im.net.Message m = ((iIMMessage) message).getNetMessage();
      // Rich and plain text bodies are all sent as net/chat; URL types get their String body
      // parsed into a java.net.URL, which throws for malformed text.
      if (m.getContentType().equals("net/html") || m.getContentType().equals("net/htmlex") || m.getContentType().equals("net/text")) {
        m.setContentType("net/chat");
      } else if (m.getContentType().equals("net/url")) {
        java.net.URL url = new java.net.URL((String) m.getBody());
        m.setBody(url);
      } else if (m.getContentType().equals("net/urlex")) {
        // net/urlex carries the URL inside a Hashtable under the key BODY rather than as the body
        // itself.
        Hashtable ht = new Hashtable();
        ht.put("BODY", new java.net.URL((String) m.getBody()));
        m.setBody(ht);
      }
      _session.connectionFactory.addMsg(m);
    } catch (Exception e) {
      // Any failure, such as a malformed URL or a message that is not an iIMMessage, is reported
      // as a CollaborationException carrying only the original's toString text.
      throw new CollaborationException(e.toString());
    }
  }

  public void roomStarted() { }

  /**
   * Failures while stopping are swallowed, so callers never see an error; _joined is cleared only
   * if stopping succeeded.
   */
  public void leave() {
    try {
      synchronized (this) {
        if (_joined) {
          _connection.removeChangeListener(this);
          _connection.stop();
          _joined = false;
        }
      }
    } catch (Exception e) {
    }
  }

  public void join(ConferenceListener listener) throws CollaborationException {
    _listener = listener;
    _join();
  }

  public void join(String nick, ConferenceHistory h, ConferenceListener listener) throws CollaborationException {
    // XXX use history
    // XXX use nick?
    join(listener);
  }

  public Message createMessage() throws CollaborationException {
    // Conference messages are addressed to the room and sent from the session's own destination.
    return new iIMMessage(_session, _destination, _session.myDestination);
  }

  public InviteMessage createInviteMessage() throws CollaborationException {
    return new iIMMessage(_session, _session.myDestination);
  }

  public void invite(int accessLevel, Message message, InviteMessageStatusListener listener) throws CollaborationException {
    // XXX access level not used!!!

    Object args[] = new Object[2];

    // The invite travels as a net/invite queue message whose body is a two-element array: the
    // invitation text and the room destination.
    QueueMsg m = new QueueMsg();
    if (message == null) {
      args[0] = "     <empty>";
    } else {
      args[0] = (String) ((iIMMessage) message).getNetMessage().getBody();
    }
    args[1] = _destination;
    m.setBody(args);
    m.setContentType("net/invite");
    // Recipients come from the given message's To field, not from this conference.
    m.setTo(((iIMMessage) message).getNetMessage().getTo());

    _session.connectionFactory.addMsg(m);
  }

  /**
   * The value is computed when _dacl is first loaded; later calls reuse it without contacting the
   * server.
   */
  public int getPrivilege() throws CollaborationException {
    if (_dacl == null) {
      _getAccess();
    }
    return _privilege;
  }

  public int getPrivilege(String uid) throws CollaborationException {
    if (_dacl == null) {
      _getAccess();
    }
    // The uid is looked up as a network principal and its ACL level is converted; a level of 0 for
    // that user yields the room default.
    return Net2CollAccessLevel(_dacl.getAccess(_session.getNetPrincipal(uid)));
  }

  public void setPrivilege(String destination, int accessLevel) throws CollaborationException {

    if (_dacl == null) {
      _getAccess();
    }
    // Only collaboration level 16, the level that network 14 maps to, may change others'
    // privileges.
    if (_privilege != 16) {
      throw new CollaborationException("Insufficient privilege: " + _privilege);
    }

    // admins only

    iIMPrincipal p = _session.getNetPrincipal(destination);
    // Any existing entry for the principal is removed first, then the new level is added, and the
    // whole list is saved.
    _dacl.remove(p);
    _dacl.add(p, Coll2NetAccessLevel(accessLevel));
    _saveAccess();
  }

  public boolean hasPrivilege(int accessLevel) throws CollaborationException {
    Destination d[] = new Destination[1];
    d[0] = _destination;
    // The server checks the room against the converted level; the request sends an empty first
    // argument and a one-element array, so the answer is the first boolean.
    boolean b[] = _session.connectionFactory.checkDestinationACL("", d, Coll2NetAccessLevel(accessLevel));
    return b[0];
  }

  public void roomUserStatusChange(RoomUserEvent e) {
    iIMSessionFactory.debug("User status change: " + e.getUID() + " / " + e.getStatus());
    if (_listener == null) {
      return;
    }

    ConferenceEventTuple cet;
    cet = new ConferenceEventTuple(e.getUID());
    cet.status = e.getStatus();
    // Listeners that accept structured events get the tuple directly; others receive it serialized
    // to a string through ConferenceEventHelper.
    if (_listener instanceof com.sun.im.service.ConferenceEventListener) {
      ((com.sun.im.service.ConferenceEventListener) _listener).onEvent(cet);
    } else {
      ConferenceEventHelper ceh = new ConferenceEventHelper();
      ceh.addTuple(cet);
      _listener.onEvent(ceh.toString());
    }
  }

  public void messageAdded(MessageEvent e) {
    iIMSessionFactory.debug("message received in Conference " + _destination.getUID());

    com.meltatra.im.net.Message m = e.getMsg();
    String ct = m.getContentType();

    // Typing indicators and file transfer messages are not passed on; anything else reaches the
    // listener wrapped as an iIMMessage. The else branch is also taken when no listener is set.
    if (!ct.equals("net/typing") && !ct.equals("net/typing_off") && !ct.equals("net/sendfile") && !ct.equals("net/recfile") && _listener != null) {
      _listener.onMessageAdded(new iIMMessage(_session, e.getMsg()));
    } else {
      iIMSessionFactory.debug("Received conference message of unsupported type " + ct);
    }
  }

  public void messageDeleted(MessageEvent e) { }

  public int getDefaultPrivilege() throws CollaborationException {
    if (_dacl == null) {
      _getAccess();
    }
    // Reads the cached ACL default without refreshing it from the server.
    return Net2CollAccessLevel(_dacl.getDefault());
  }

  public void setDefaultPrivilege(int accessLevel) throws CollaborationException {
    if (_dacl == null) {
      _getAccess();
    }
    // The whole ACL is written back, not only the changed default.
    _dacl.setDefault(Coll2NetAccessLevel(accessLevel));
    _saveAccess();
  }

  protected void _saveAccess() throws CollaborationException {
    _session.connectionFactory.setDestinationACL(_dacl, _destination);
  }

  public void close() throws CollaborationException {
    // Deletes the room on the server; the destination must be a Room or the cast throws.
    _session.connectionFactory.delRoom((Room) _destination);
  }

  public synchronized String getProperty(String attribute)
  {
    return _destination.getProperty(attribute);
  }

  public synchronized void setProperty(java.lang.String attribute, java.lang.String value) throws CollaborationException
  {
    // Property changes are written to the server at once through saveDestinationProperties.
    _destination.setProperty(attribute,value);
    _session.connectionFactory.saveDestinationProperties(_destination);
  }

  /* PersonalStoreEntry Stuff... */

  public String getAddress() {
    // Address and entry id both use the fully qualified room name.
    return _destination.getFQName();
  }

  public String getEntryId() {
    return _destination.getFQName();
  }

  public String getDisplayName() {
    return _destination.getName();
  }

  public String getType() {
    return "conference";
  }

  public void addToFolder(PersonalStoreFolder folder) throws CollaborationException {
    // XXX throw, not yet implemented! 
  }

  public void removeFromFolder(PersonalStoreFolder folder) throws CollaborationException {
    // XXX throw, not yet implemented! 
  }

  public void save() throws CollaborationException {
    // Saving or removing this entry adds or drops the session's subscription to the room.
    _session.addRoomSubscription(_destination);
  }

  public void remove() throws CollaborationException {
    _session.removeRoomSubscription(_destination);
  }

  // conference moderator stuff
  // XXX not implemented
  public void moderate(boolean start) throws CollaborationException {
    // XXX throw, not yet implemented! 
  };

  public java.util.Map listPrivileges() throws CollaborationException {
    // XXX throw, not yet implemented! 
    return null;
  }

  public void setPrivileges(java.util.Map m) throws CollaborationException {
    // XXX throw, not yet implemented! 
  }

  public void setEventMask(int mask) { 
  }

  public int getEventMask() { 
      return -1;
  }

  public CollaborationPrincipal getPrincipal() {
    return null;
  }

  public void setAddress(String s) {
  }

  public void setEntryId(String s) {
  }

  public void setDisplayName(String name) {
  }

  public void addModeratedMessage(Message message, int status, String reason) throws CollaborationException {
  }

  public Collection getParticipants() throws CollaborationException {
    return null;
  }

  public Collection getFolders() throws CollaborationException {
    return null;
  }
}
