package com.meltatra.im.client.api;

import com.meltatra.im.net.BooleanAccessControlList;
import com.meltatra.im.net.Config;
import com.meltatra.im.net.Connection;
import com.meltatra.im.net.ConnectionEvent;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.ConnectionStatusListener;
import com.meltatra.im.net.Destination;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.MessageListener;
import com.meltatra.im.net.MessageStatusEvent;
import com.meltatra.im.net.MsgStatusListener;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.Topic;
import com.meltatra.im.net.UserEvent;
import com.meltatra.im.net.UserSearchReply;
import com.meltatra.im.net.UserStatus;
import com.meltatra.im.net.UserStatusListener;
import com.meltatra.im.net.iIMGroup;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMQueue;
import com.meltatra.im.net.iIMUser;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionListener;
import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceListener;
import com.sun.im.service.ConferenceService;
import com.sun.im.service.ConferenceSession;
import com.sun.im.service.ConferenceSessionListener;
import com.sun.im.service.Message;
import com.sun.im.service.MessageStatusListener;
import com.sun.im.service.NewsChannel;
import com.sun.im.service.NewsChannelListener;
import com.sun.im.service.NewsService;
import com.sun.im.service.NewsSession;
import com.sun.im.service.NotificationService;
import com.sun.im.service.NotificationSession;
import com.sun.im.service.NotificationSessionListener;
import com.sun.im.service.PersonalProfile;
import com.sun.im.service.PersonalStoreEntry;
import com.sun.im.service.PersonalStoreService;
import com.sun.im.service.PersonalStoreSession;
import com.sun.im.service.Poll;
import com.sun.im.service.PollHelper;
import com.sun.im.service.Presence;
import com.sun.im.service.PresenceAccessRule;
import com.sun.im.service.PresenceHelper;
import com.sun.im.service.PresenceInfoListener;
import com.sun.im.service.PresenceService;
import com.sun.im.service.PresenceSession;
import com.sun.im.service.PresenceSubscription;
import com.sun.im.service.PresenceTuple;
import com.sun.im.service.PrivacyList;
import com.sun.im.service.RegistrationListener;
import com.sun.im.service.StreamingService;
import com.sun.im.service.util.StringUtility;
import com.sun.im.service.xmpp.NewMessageNotifier;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.netbeans.lib.collab.MediaService;

/**
 *
 * iIM Session
 * <P>
 *
 */

public class
	iIMSession extends Object
	implements
		PresenceSession,
		ConferenceSession,
		NewsSession,
		NotificationSession,
		UserStatusListener,
		MessageListener,
		MsgStatusListener,
		PersonalStoreSession,
		ConnectionStatusListener
{
    
	/**
	 * Login parameters under "net.*" keys, filled by init and handed whole to the
	 * ConnectionFactory constructor; getUserId and getServiceUrl read them back later.
	 */
	Properties _props;
	protected ConnectionFactory connectionFactory;
	/**
	 * Set in start() to the first configured queue, and only for primary logins; createMessage
	 * uses it as the sender, so it stays null for other login types.
	 */
	protected iIMQueue myDestination;
	/**
	 * The first connection opened in start(); messageAdded handles only events whose connection
	 * equals this one and merely logs all others.
	 */
	protected Connection myConnection;	
	/**
	 * Maps a presentity UID to its iIMPresenceSubscription; an array subscribe stores the same
	 * subscription object under every UID it covers.
	 */
	private Hashtable _subscriptions = new Hashtable();

	/**
	 * The single session listener; messageAdded tests it with instanceof to decide whether
	 * invites, notifications and polls can be delivered at all.
	 */
	CollaborationSessionListener _sessionListener;
	iIMSessionFactory _fac;
	/**
	 * Status code 2 is the same value logout sends as "disconnected"; logout only pushes a status
	 * change to the server while this field differs from 2.
	 */
	private int _status = 2;
	/**
	 * Key "messageId;recipientUID" to the MessageStatusListener given to sendMessage; an entry
	 * leaves the map on a reply or on a receipt that ends tracking.
	 */
	private Hashtable _messageStatusListeners = new Hashtable();
	/**
	 * Outgoing poll message id to its PollRecord, created by sendMessage and drained by
	 * getPollHelper as poll replies arrive.
	 */
	private Hashtable _pollRecords = new Hashtable();
	/**
	 * Other users' contact folders by UID; filled together with _userSettings and _userCache by
	 * getFolders(iIMUser, String) and written out and cleared by save.
	 */
	private Hashtable _contactLists = new Hashtable();
	/**
	 * Other users' settings by UID, stored after loadContactList has removed the contact-list keys
	 * from them; save uses them as the base it writes the folders over.
	 */
	private Hashtable _userSettings = new Hashtable();
	private Hashtable _userCache = new Hashtable();
	/**
	 * Incoming poll message id to the Poll rebuilt from it; getPoll hands each entry out once and
	 * then removes it.
	 */
	private Hashtable _polls = new Hashtable();
	/**
	 * Own contact folders; null until checkContactListLoaded parses them from the login settings
	 * on first use.
	 */
	private Vector _personalFolders = null;
	/**
	 * Result of login in start(); holds the queues, the current user and the user settings, so
	 * every method that reaches checkContactListLoaded needs start() to have run.
	 */
	private Config _config;
	/**
	 * Only LOGINTYPE_PRIMARY opens queue connections, publishes presence and sends the disconnect
	 * status on logout.
	 */
	private int _loginType;
	private Hashtable _profiles = new Hashtable();
	/**
	 * UID to the key set of that user's directory attributes, recorded by loadProfile so
	 * saveProfile can leave those keys out of the saved settings.
	 */
	private Hashtable _noSaveAttrs = new Hashtable();
	/**
	 * Own profile, built once in start() and returned by getProfile() without reloading.
	 */
	private iIMProfile _personalProfile;
	// contact list property key prefixes; group entries have 'g:' prepended
	private static final String ID_CUST_GROUP = "custom.";
	/**
	 * Key prefix of one contact-list entry: "custusr." plus the folder key plus a zero-based
	 * index.
	 */
	private static final String ID_CUST_USER = "custusr.";
	/**
	 * Key prefix of the entry count: "cust.usr.num." plus the folder key, stored as a decimal
	 * string.
	 */
	private static final String ID_CUST_USER_COUNT = "cust.usr.num.";
	/**
	 * loadContactList strips this prefix to get the group id, and save adds it back before the
	 * group's entry id.
	 */
	private static final String ID_CUST_LDAP_GROUP = "g:";
	/**
	 * One-element rule list built on the first getAccessRules call; saveAccessRules reads element
	 * 0 and so needs that call to have happened first.
	 */
	private ArrayList _acl;
	private boolean _grant;
	/**
	 * Access list from the server for the current user, or a new list with default true when the
	 * server returns none.
	 */
	private BooleanAccessControlList _bacl;

	/**
	 * Pairs a parsed outgoing poll with the number of recipients; getPollHelper counts refCount
	 * down as replies come in.
	 */
	class PollRecord {
		PollHelper helper;
		int refCount;
	}
	
	/**
	 * Leaves every field that start() and the other methods read unset; the working path is the
	 * six-argument constructor.
	 */
	public
	iIMSession() throws CollaborationException {
	}

	/**
	 * Copies the factory, listener and login type, then builds _props; the login type is stored as
	 * its decimal string under "net.login".
	 */
	void init(
		iIMSessionFactory fac,
		String serviceUrl,
	        String loginName,
	        String password,
		 int loginType,
	        CollaborationSessionListener listener) {
		_fac = fac;
		_sessionListener = listener;
		_loginType = loginType;
        	
		_props = new Properties();
        	_props.put("net.nms", serviceUrl);
        	_props.put("net.user", loginName);
	        _props.put("net.password", password);
        	_props.put("net.login", new Integer(loginType).toString());
	}

	/**
	 * Parses own folders from the login settings once, with a null owner; later calls keep the
	 * cached vector, so edits made through it persist until save.
	 */
	void checkContactListLoaded() throws CollaborationException {
		if (_personalFolders == null) {
			// loadContactList removes the keys it consumes from _config.userSettings, so the
			// settings object is left without its contact-list entries after this.
			_personalFolders = loadContactList(_config.userSettings, null);
		}
	}

	/**
	 * Logs in and keeps the Config, then, for primary logins that have queues, creates and starts
	 * one connection per queue with this object as change listener.
	 */
	void start() throws CollaborationException {
		_config = connectionFactory.login();
		
		if ((_config.queues != null) && (_loginType==ConnectionFactory.LOGINTYPE_PRIMARY)) {
			for (int i=0; i<_config.queues.length; i++) {
				Connection c = connectionFactory.createConnection(_config.queues[i]);
				// Only the first created connection is remembered; the others still run and report
				// to this object, but messageAdded discards their events.
				if (myConnection == null) {
					myConnection = c;
				}
				c.addChangeListener(this);
				c.start();
			}
			myDestination = _config.queues[0];
		}
		// Listeners are registered only after login and connection start-up, so events from this
		// factory reach the maps once they are ready.
		connectionFactory.addUserStatusListener(this);
		connectionFactory.addMsgStatusListener(this);
		connectionFactory.addConnectionStatusListener(this);
		// The profile merges the current user's directory attributes with the non-contact-list
		// settings; a null owner marks it as the user's own.
		_personalProfile = loadProfile(_config.me.getAttributes(), _config.userSettings, null);
	}

	/**
	 * Runs init, builds the factory from the resulting properties, connects, then calls start();
	 * any connect failure is printed and rethrown as CollaborationException carrying its text.
	 */
	public
	iIMSession(iIMSessionFactory fac,
	        String serviceUrl,
	        String loginName,
	        String password,
		 int loginType,
	        CollaborationSessionListener listener) throws CollaborationException {
		init(fac,serviceUrl,loginName,password,loginType,listener);
		iIMSessionFactory.debug("connecting to " + serviceUrl);
		// Needs _props, so init must already have run.
		connectionFactory = new ConnectionFactory(_props);
		try {
			connectionFactory.connect();
		} catch(Exception e) {
			e.printStackTrace();
			throw new CollaborationException(e.toString());
		}
		iIMSessionFactory.debug("Server Version: " + connectionFactory.getServerVersionDisplayString());	   
		// Login and listener setup need the open connection from connect().
		start();
		iIMSessionFactory.debug("Authenticated to server " + connectionFactory.getServerName() + " as " + loginName);
	}

	public void setSessionListener(CollaborationSessionListener listener) {
		_sessionListener = listener;
	}

	public 
	CollaborationSession accessService(String service) throws CollaborationException
	{
		/*
			This session itself serves presence, news, conference,
			pstore and notification; other services are rejected.
		*/
		if 	(	service.equals("presence") ||
				service.equals("news") ||
				service.equals("conference") ||
				service.equals("pstore") ||
				service.equals("notification")
			)
			return this;
		else
			throw new CollaborationException("Service not implemented");
	}

	
    	/**
    	 * Sets the status to 2 and, for primary logins, tells the server "disconnected"; a failure
    	 * there is only logged. The session is then removed from the factory and the factory
    	 * closed, whether or not a status change was sent.
    	 */
    	public void
	logout()
    	{
		if (_status != 2) {
			_status = 2;
			if (_loginType==ConnectionFactory.LOGINTYPE_PRIMARY) {
				try {
					connectionFactory.setUserStatus(2,"disconnected");
				} catch(Exception e) {
					iIMSessionFactory.debug("Failed to update status");
				} 
			}
		}
		_fac.removeSession(this);
		connectionFactory.close();
	}

	/**
	 * Answers no attribute; the result is null for every name.
	 */
	public
	String[] getValues(String attribute) throws CollaborationException
	{
		return null;
	}


	/**
	 * Unwraps the net message and rewrites poll and URL bodies before queueing it. A poll body is
	 * parsed by PollHelper into a Hashtable: "BODY" holds the answers and an optional "CUSTOM"
	 * marker is added, with the question moved into the subject. A "text/x-iim-url" body is parsed
	 * into java.net.URL, so a malformed URL fails the send. Any failure is rethrown as
	 * CollaborationException.
	 */
	public 
	void sendMessage(Message message, MessageStatusListener listener)
		throws CollaborationException
	{
		com.meltatra.im.net.Message m = ((iIMMessage) message).getNetMessage();
			Destination[] rcpts = m.getTo(); 
			try {
				if (message.getContentType().equals("application/x-iim-poll")) {
					message.getParts();
					PollRecord pr = new PollRecord();
					pr.helper = new PollHelper((String)m.getBody());
					// One count per recipient; getPollHelper decrements it as each poll reply
					// arrives.
					pr.refCount = rcpts.length;
					_pollRecords.put(message.getMessageId(),pr);
					Vector answers = new Vector();
					for (int i=0; i<pr.helper.countAnswers(); i++) {
						answers.addElement(pr.helper.getAnswer(i));
					}
					Hashtable ht = new Hashtable();
					m.setSubject(pr.helper.getQuestion());
					ht.put("BODY",answers);
					if (pr.helper.isCustomAnswerAllowed()) {
						// Only the presence of this key matters, since the receiving side in
						// messageAdded tests it against null; the space value carries nothing.
						ht.put("CUSTOM"," ");
					}
					m.setBody(ht);
				} else if (message.getContentType().equals("text/x-iim-url")) {
					URL url = new URL(m.getBody().toString());
					m.setBody(url);
				}
			} catch (Exception e) {
				throw new CollaborationException(e.toString());
			}
			
		// One listener entry per recipient, registered before addMsg queues the message, so status
		// events that follow queueing find their key; a null listener means no tracking.
		if (listener != null) {
			for (int i=0; i<rcpts.length; i++) {
				String key = getMessageListenerKey(message.getMessageId(),rcpts[i]);
				_messageStatusListeners.put(key,listener);
				iIMSessionFactory.debug("Requesting message status from "+key);
			}
		}
		connectionFactory.addMsg(m);
		
	}

	/**
	 * The post-decrement compares the old count, so a record is removed only once the count was
	 * already below 1. For refCount 2 the helper is returned three times, as 2→1, 1→0, then 0 at
	 * removal, and the next call returns null.
	 */
	protected PollHelper getPollHelper(String msgId) {
	    	PollRecord pr = (PollRecord)_pollRecords.get(msgId);
		if (pr != null) {
			if (pr.refCount-- < 1) {
				_pollRecords.remove(msgId);
			}
			return pr.helper;
		} else {
			return null;
		}
	}

	/**
	 * Hands out the Poll stored by messageAdded once and forgets it; a second call for the same id
	 * returns null.
	 */
	protected Poll getPoll(String msgId) {
		Poll ph = (Poll)_polls.get(msgId);
		if (ph != null) {
			_polls.remove(msgId);
		}
		return ph;
	}

	public NewsChannel
	newNewsChannel(String destination, NewsChannelListener listener,
		   int defaultAccess) throws CollaborationException
	{
		return new iIMNewsChannel(this,destination,listener,defaultAccess);
	}


	/**
	 * The recipient queue comes from createQueue, so a bare name gets the server domain; the
	 * sender is myDestination, which is null for non-primary logins.
	 */
	public Message
	createMessage(String destination)
		throws CollaborationException
	{
		iIMQueue q = createQueue(destination);
		return new iIMMessage(this,q,myDestination);
	}

	public Message
	createMessage()
		throws CollaborationException
        {
		return new iIMMessage(this,myDestination);
	}

	/**
	 * Returns the login name exactly as passed to the constructor, without adding a domain.
	 */
	protected String getUserId() {
		return (String)_props.get("net.user");
	}

	protected String getServiceUrl() {
		return (String)_props.get("net.nms");
	}


	public Conference setupConference(ConferenceListener listener, int access) throws CollaborationException {

			return new iIMConference(this,listener,access);
	}


	public Conference setupPublicConference(String destination, ConferenceListener listener, int access) throws CollaborationException {
			return new iIMConference(this,destination,listener,access);

	}


	public synchronized Conference joinPublicConference(String destination, ConferenceListener listener) throws CollaborationException {
		return joinPublicConference(destination,listener,null);
	}

	/**
	 * The note goes to the iIMConference join, and the other overload passes null for it.
	 */
	public synchronized Conference joinPublicConference(String destination, ConferenceListener listener, String note) throws CollaborationException {
		Room[] r = connectionFactory.searchRooms(null,destination);
		if (r == null || r.length == 0) {
			throw new CollaborationException("Conference " + destination + " not found.");
		}
		// Only the first matching room is joined; a null or empty search result means the
		// conference does not exist.
		return new iIMConference(this,r[0],listener,note);
	}

	/**
	 * Qualifies the address with the server name through StringUtility, then searches every
	 * domain; the room is returned only when exactly one matches, and zero or several give null.
	 */
	private Room 
	findRoom(String destination) throws CollaborationException {
		String sUid = StringUtility.appendDomainToAddress(destination, connectionFactory.getServerName());
		Room[] r = connectionFactory.searchRooms("*",sUid);
		if (r != null && r.length == 1) {
			return r[0];
		}
		return null;
	}

	/**
	 * Same unique-match rule as findRoom, but for topics.
	 */
	private Topic 
	findTopic(String destination) throws CollaborationException {
		String sUid = StringUtility.appendDomainToAddress(destination, connectionFactory.getServerName());
		Topic[] t = connectionFactory.searchTopics("*",sUid);
		if (t != null && t.length == 1) {
			return t[0];
		}
		return null;
	}

	/**
	 * Gives null, not an exception, when no single topic matches the destination.
	 */
	public synchronized NewsChannel getNewsChannel(String destination,
				NewsChannelListener listener) 
		throws CollaborationException
	{		
		Topic t = findTopic(destination);
		if (t == null) {
			return null;
		}
		return new iIMNewsChannel(this,t,listener);

	}

	/* Presence */

	public PresenceSubscription subscribe(String presentity, PresenceInfoListener listener) throws CollaborationException {
		// Both listener forms pass a null expiry, and the three-argument forms never read it.
		return subscribe(presentity,listener,null);
	}

	public PresenceSubscription subscribe(String[] presentity, PresenceInfoListener listener) throws CollaborationException {
		return subscribe(presentity,listener,null);	
	}

	/**
	 * This overload and the privacy-list and publish(Presence) methods below throw
	 * CollaborationException on every call.
	 */
	public void subscribe(String presentity) throws CollaborationException {
		throw new CollaborationException("Not Implemented");
	}

	public void subscribe(String[] presentity) throws CollaborationException {
		throw new CollaborationException("Not Implemented");
	}

	public void publish(Presence presence) throws CollaborationException {
		throw new CollaborationException("Not Implemented");
	}

	public PrivacyList getPrivacyList(String name) throws CollaborationException {
		throw new CollaborationException("Not Implemented");
	}

	public void setPrivacyList(String name, PrivacyList list) throws CollaborationException {
		throw new CollaborationException("Not Implemented");
	}

	public String getDefaultPrivacyList() throws CollaborationException {
		throw new CollaborationException("Not Implemented");
	}

	public void setDefaultPrivacyList(String name) throws CollaborationException {
		throw new CollaborationException("Not Implemented");
	}	

	public String getActivePrivacyList() throws CollaborationException {
		throw new CollaborationException("Not Implemented");
	}

	public void setActivePrivacyList(String name) throws CollaborationException {
		throw new CollaborationException("Not Implemented");
	}

	public List listPrivacyLists() throws CollaborationException {
		throw new CollaborationException("Not Implemented");
	}

	/**
	 * Fetches the presentity's current status with the flag true, delivers it to the listener at
	 * once, and caches it in the new subscription before storing it under the queue UID. Any
	 * failure, including an encoding error in the listener call, removes the UID and is rethrown.
	 */
	public PresenceSubscription subscribe(String presentity, PresenceInfoListener listener, Date expires) throws CollaborationException {
			
		iIMPresenceSubscription subs = new iIMPresenceSubscription(this,listener);
		iIMQueue q = createQueue(presentity);
		
		try {
			UserStatus s = connectionFactory.getUserStatus(q,true);
			listener.onPresenceInfo(encodePresenceInfo(presentity,s));
			subs.setStatus(q,s);
			
			_subscriptions.put(q.getUID(),subs);
			return subs;
	
		} catch (Exception e) {
			subs = null;
			_subscriptions.remove(q.getUID());
			throw new CollaborationException(e.toString());
		}
	}

	/**
	 * Builds all queues first, then makes one batch status call for them. Each UID is mapped to
	 * the shared subscription and the listener is called once per presentity in input order. On
	 * failure every requested UID is removed from the map, and the error is rethrown.
	 */
	public PresenceSubscription subscribe(String[] presentity, PresenceInfoListener listener, Date expires) throws CollaborationException {
			
		iIMPresenceSubscription subs = new iIMPresenceSubscription(this,listener);
		
		iIMQueue[] q = new iIMQueue[presentity.length];
		for (int i=0; i<presentity.length; i++) {
			q[i] = createQueue(presentity[i]);
		}
		
		try {
			UserStatus[] s = connectionFactory.getUserStatus(q,true);
			subs.setStatus(q,s);
			
			for (int i=0; i<s.length; i++) {
				_subscriptions.put(q[i].getUID(),subs);
				listener.onPresenceInfo(encodePresenceInfo(presentity[i],s[i]));
			}
			return subs;

		} catch (Exception e) {
			subs = null;
			for (int i=0; i<presentity.length; i++) {
				_subscriptions.remove(q[i].getUID());
			}
			
			throw new CollaborationException(e.toString());
		}

	}

	/**
	 * Each UID found is removed and its subscription closed; a subscription shared by several UIDs
	 * is closed once for each of those UIDs listed.
	 */
	public void unsubscribe(String[] presentity) throws CollaborationException {
		iIMQueue[] q = new iIMQueue[presentity.length];
		for (int i=0; i<presentity.length; i++) {
			q[i] = createQueue(presentity[i]);
			iIMPresenceSubscription subs = (iIMPresenceSubscription)_subscriptions.get(q[i].getUID());
			if (subs != null) {
				_subscriptions.remove(q[i].getUID());
				subs.close();
			}
		}
	}

	/**
	 * Closes the subscription if there is one, then removes the UID; an unknown presentity does
	 * nothing.
	 */
	public void unsubscribe(String presentity) throws CollaborationException {
		iIMQueue q = createQueue(presentity);
		iIMPresenceSubscription subs = (iIMPresenceSubscription)_subscriptions.get(q.getUID());
		if (subs != null) {
			subs.close();
		}
		_subscriptions.remove(q.getUID());
	}

	/**
	 * Parses a presence document and reads only its first tuple. Statuses map to net codes OPEN 1,
	 * CLOSED 2, AWAY 3, IDLE 4, BUSY 4 and FORWARDED 6, and the tuple note becomes the reason. A
	 * parse failure or any other status string throws CollaborationException.
	 */
	protected static UserStatus decodePresenceInfo(String presenceInfo) throws CollaborationException {
		PresenceHelper ph;
		try {
			ph = new PresenceHelper(presenceInfo);
		} catch (Exception e) {
			throw new CollaborationException(e.toString());
		}
		PresenceTuple pt = (PresenceTuple)ph.getTuples().iterator().next();
		int i;
		if (pt.getStatus().equals("OPEN")) {
			i = 1;
		} else if (pt.getStatus().equals("CLOSED")) {
			i = 2;
		} else if (pt.getStatus().equals("AWAY")) {
			i = 3;
		} else if (pt.getStatus().equals("IDLE")) {
			i = 4;
		} else if (pt.getStatus().equals("BUSY")) {
			i = 4; // BUSY is reported as IDLE
		} else if (pt.getStatus().equals("FORWARDED")) {
			i = 6;
		} else {
			throw new CollaborationException("Unsupported Presence status: "+pt.getStatus());
		}
		return new UserStatus(i,pt.getNote(),-1);
	}

	/**
	 * Reverse of decodePresenceInfo: for example, UserStatus 3 with reason "lunch" becomes one
	 * tuple with status AWAY and note "lunch". Code 4 always encodes as IDLE, so BUSY comes back
	 * as IDLE, and -1 or any other unmapped code throws.
	 */
	protected static String encodePresenceInfo(String destination,UserStatus status) throws CollaborationException {
		Presence p = new Presence(destination);
		PresenceTuple tuple = new PresenceTuple(destination);
		tuple.addNote(status.getReason());
		switch(status.getStatus()) {
		case 1:
			tuple.setStatus("OPEN");
			break;
		case 2:
			tuple.setStatus("CLOSED");
			break;
		case 3:
			tuple.setStatus("AWAY");
			break;
		case 4:
			tuple.setStatus("IDLE");
			break;
		case 6:
			tuple.setStatus("FORWARDED");
			break;
		case -1:
			throw new CollaborationException("An error occurred while retrieving presence status");
		default:
			throw new CollaborationException("Unsupported Status value: "+status.getStatus());
		}
		p.addTuple(tuple);
		return p.toString();
	}

	/**
	 * Non-primary logins return without error or effect; otherwise the decoded status and note are
	 * sent to the server.
	 */
	public void publish(String presenceInfo) throws CollaborationException {
		if (_loginType!=ConnectionFactory.LOGINTYPE_PRIMARY) return;

		UserStatus s = decodePresenceInfo(presenceInfo);
		connectionFactory.setUserStatus(s.getStatus(),s.getReason());
	}



	/**
	 * Uses the status cached by an active subscription when there is one; otherwise it asks the
	 * server with the flag false, without creating a subscription.
	 */
	public void fetch(String presentity, PresenceInfoListener listener) throws CollaborationException {
 
		iIMQueue q = createQueue(presentity);

		iIMPresenceSubscription subs = (iIMPresenceSubscription)_subscriptions.get(q.getUID());
		UserStatus s;

		if (subs != null) {
			s = subs.getStatus(q);
		} else {
			s = connectionFactory.getUserStatus(q,false);
		}

		listener.onPresenceInfo(encodePresenceInfo(presentity,s));
	}

	/**
		Returns the presence info as a String instead of using a callback.
	*/

	public String fetch(String presentity) throws CollaborationException
	{
		iIMQueue q = createQueue(presentity);
		
		iIMPresenceSubscription subs = (iIMPresenceSubscription)_subscriptions.get(q.getUID());
		UserStatus s;
		
		if (subs != null) {
			s = subs.getStatus(q);
		} else {
			s = connectionFactory.getUserStatus(q,false);
		}
		
		return encodePresenceInfo(presentity,s);
	}


	/**
	 * Subscribed presentities are answered at once from their cached status, and the rest go into
	 * one batch call. The listener therefore gets subscribed results first, and batched ones are
	 * encoded with the queue UID rather than the caller's string. Failures in the batch part are
	 * rethrown as CollaborationException.
	 */
	public void fetch(String[] presentity, PresenceInfoListener listener) throws CollaborationException {

		ArrayList list = new ArrayList();
        
		for (int i=0; i<presentity.length; i++) {
			iIMQueue q = createQueue(presentity[i]);

			iIMPresenceSubscription subs = (iIMPresenceSubscription)_subscriptions.get(q.getUID());
			if (subs != null) {
				UserStatus s = subs.getStatus(q);
				listener.onPresenceInfo(encodePresenceInfo(presentity[i],s));
			} else {
				list.add(q);
			}
		}

		// Copies the list into an array, as the batch getUserStatus call takes iIMQueue[].
		int ix = 0;
		iIMQueue[] qarray = new iIMQueue[list.size()];

		for (Iterator i = list.iterator(); i.hasNext();) {
			qarray[ix++] = (iIMQueue)i.next();
		}
		
		try {
			UserStatus[] s = connectionFactory.getUserStatus(qarray,false);
			for (int i = 0; i<qarray.length; i++) {
				listener.onPresenceInfo(encodePresenceInfo(qarray[i].getUID(),s[i]));
			}
		} catch (Exception e) {
			throw new CollaborationException(e.toString());
		}


	}

	protected iIMQueue createQueue(String address) {
		int n = address.indexOf('@');
		String name, domain;
		if (n <= 0) {
			name = address;
			domain = connectionFactory.getServerName();
		} else {
			name = address.substring(0,n);
			domain = address.substring(n+1);
		}
		return new iIMQueue(name,domain);
	}

 
	/**
	 * The result is aligned with the input: slots for subscribed presentities are filled from the
	 * cache and left null for the rest, and then the batch results fill the null slots in order.
	 */
	public String[] fetch(String[] presentity) throws CollaborationException 
	{

		String[] result = new String[presentity.length];

		ArrayList list = new ArrayList();
        
		for (int i=0; i<presentity.length; i++) {
			iIMQueue q = createQueue(presentity[i]);
			iIMPresenceSubscription subs = (iIMPresenceSubscription)_subscriptions.get(q.getUID());
			if (subs != null) {
				UserStatus s = subs.getStatus(q);
				result[i] = encodePresenceInfo(presentity[i],s);
			} else {
				result[i] = null;
				list.add(q);
			}
		}

		int ix = 0;
		iIMQueue[] qarray = new iIMQueue[list.size()];

		for (Iterator i = list.iterator(); i.hasNext();) {
			qarray[ix++] = (iIMQueue)i.next();
		}
		
		// For example, with inputs [a, b, c] where only b is subscribed, qarray is [a, c]. At i=0,
		// j=0 fills result[0]; at i=1, j becomes 1, skips b's filled slot and fills result[2] with
		// presentity c.
		UserStatus[] s = connectionFactory.getUserStatus(qarray,false);
        
		// fill the slots left empty above, in order
		for (int i = 0, j = 0; i<qarray.length; i++, j++) {
			while (result[j] != null) j++;
			result[j] = encodePresenceInfo(presentity[j],s[i]);
		}

		return result;
	}

	/**
	 * Wraps each topic of the domain in an iIMNewsChannel; a null topic array gives an empty list.
	 * The debug line names the server, not the requested domain.
	 */
	public synchronized Collection listNewsChannels(String domain) throws CollaborationException {


		iIMSessionFactory.debug("Looking for bulletin boards in " + connectionFactory.getServerName());
		Topic[] topics = connectionFactory.getTopics( domain );
		ArrayList list = new ArrayList();
		if (topics != null) {
			for(int i=0; i < topics.length; i++) {
				iIMSessionFactory.debug("Found news channel: " + topics[i].getName());
				list.add(new iIMNewsChannel(this,topics[i]));
			}
		}
		return list;

	}

	/**
	 * Both filtered forms below return null instead of a collection.
	 */
	public Collection listNewsChannels(String domain, int accesslevel)
		throws CollaborationException
	{
		return null;
	}

	public Collection getSubscribedNewsChannels(String domain)
		throws CollaborationException
	{
		return null;

	}


    /**
    	Lists the public conferences of a domain.
    */
	public synchronized Collection listPublicConferences(String domain) throws CollaborationException
	{
		iIMSessionFactory.debug("Looking for public conferences in " + connectionFactory.getServerName());
        	Room[] rooms = connectionFactory.searchRooms(domain,"*");
		ArrayList list = new ArrayList();
        	if (rooms != null) {
	                for(int i=0; i < rooms.length; i++) {
				iIMSessionFactory.debug("Found conference: " + rooms[i].getName());
				list.add(new iIMConference(this,rooms[i]));
			}
        	}
	        return list;
	}

    	/**
		Gets public conference specified by a presentity.
		Does not join, just returns info on the conference.
        */

    	public synchronized Conference getPublicConference(String destination) throws CollaborationException {
		Conference c = null;
		StringUtility.getDomainFromAddress(destination, connectionFactory.getServerName());
		// Null when no single room matches; the returned conference is not joined.
		Room r = findRoom(destination);
		if (r != null) {
			c = new iIMConference(this,r);
		}
		return c;
    	}

	/**
	 * Only subscribed UIDs are handled: the cached status is updated and listeners get the
	 * re-encoded presence. An unencodable status such as -1 is printed and nothing is fired,
	 * although the cache was already updated.
	 */
	public void
	userStatusChange(UserEvent e) {
		
		iIMPresenceSubscription subs = (iIMPresenceSubscription)_subscriptions.get(e.getUID());
		try {
			if (subs != null) {
				subs.setStatus(e.getUID(),e.getStatus());
				subs.fire(encodePresenceInfo(e.getUID(),e.getStatus()));
			}
		} catch (CollaborationException x) {
			x.printStackTrace();
		}
	}

	/**
	 * Dispatches a queue message by content type: invites, plain notifications, replies, poll
	 * replies and polls. Messages on any connection other than myConnection are only logged, and
	 * CollaborationExceptions are printed rather than passed on.
	 */
	public void
	messageAdded(MessageEvent e)
	{
		iIMSessionFactory.debug("message received");
		if (e.getConnection().equals(myConnection)) {
			QueueMsg m = (QueueMsg)e.getMsg();
			iIMSessionFactory.debug("message received for me: " +
				connectionFactory.getCurrentUser().getUID() + " from " + m.getFrom().getUID());
			String ct = m.getContentType();

			try {
				if (ct.equals("net/invite")) {
					iIMSessionFactory.debug("invite received");
					// An invite body is an Object[] with the invitation text at index 0 and the
					// Room at index 1.
					Object[] a = (Object[])m.getBody();
					iIMSessionFactory.debug(a.length + " objects in body");
					String invitation = (String)a[0];
					Room room = (Room)a[1];
					iIMSessionFactory.debug("invitation to join " + room.toString() + " : " + invitation);
					iIMConference c = new iIMConference(this,room);
					if (_sessionListener instanceof ConferenceSessionListener) {
						iIMMessage message = new iIMMessage(this,m);
						message.setContent(invitation);
						// Delivery happens later on a runnable queued with the session factory,
						// not on the event thread.
						InviteNotifier inv = new InviteNotifier(c,message,(ConferenceSessionListener)_sessionListener);
						_fac.addRunnable(inv);
					} else {
						iIMSessionFactory.debug("Not a Conference Session - cannot process invites");
					}
				} else if	(	ct.equals("net/html") ||
							ct.equals("net/htmlex") ||
							ct.equals("net/text") ||
							ct.equals("net/url") || 
							ct.equals("net/urlex")
						) {
					// These five plain types share one path; without a NotificationSessionListener
					// they are dropped silently.
					if (_sessionListener instanceof NotificationSessionListener) {
						Message message = new iIMMessage(this,m);
						NewMessageNotifier nmn = new NewMessageNotifier(message,(NotificationSessionListener)_sessionListener);
						_fac.addRunnable(nmn);
					}
				} else if (ct.equals("net/reply")) {
					// The correlation id and the sender rebuild the key sendMessage stored for
					// that recipient, so only a reply from an original recipient finds a listener;
					// it is called once and then removed.
					String key = getMessageListenerKey(m.getCorrelationMsgId(),m.getFrom());
					MessageStatusListener msl = (MessageStatusListener)_messageStatusListeners.get(key);
					if (msl != null) {
						Message message = new iIMMessage(this,m);
						msl.onReply(message);
						_messageStatusListeners.remove(key);
						iIMSessionFactory.debug("Removed status listener: " + key);
					} else {
						iIMSessionFactory.debug(" !!! No listener corresponds to this reply");
					}
				} else if (ct.equals("net/pollreply")) {
					// Poll replies need a NotificationSessionListener and a tracked listener. The
					// reply body becomes content through the outgoing PollHelper, and the listener
					// is removed even when no poll record was found.
					if (_sessionListener instanceof NotificationSessionListener) {
						String key = getMessageListenerKey(m.getCorrelationMsgId(),m.getFrom());
						MessageStatusListener msl = (MessageStatusListener)_messageStatusListeners.get(key);
						if (msl != null) {
							PollHelper ph = getPollHelper(m.getCorrelationMsgId());
							if (ph != null) {
								String content = ph.createResponse((String)m.getBody());
								Message message = new iIMMessage(this,m);
								message.setContent(content);
								msl.onReply(message);
							} else {
								iIMSessionFactory.debug(" !!! No poll corresponds to this poll response");
							}
							_messageStatusListeners.remove(key);
							iIMSessionFactory.debug("Removed status listener: " + key);
						} else {
							iIMSessionFactory.debug(" !!! No listener corresponds to this reply: "+ getMessageListenerKey(m.getCorrelationMsgId(),m.getFrom()));
						}
					}
				} else if (ct.equals("net/poll")) {
					// Reads the Hashtable layout written by sendMessage, rebuilding the Poll from
					// the subject, the "BODY" answers and the "CUSTOM" marker; it is kept under
					// the message id for getPoll.
					if (_sessionListener instanceof NotificationSessionListener) {
						Message message = new iIMMessage(this,m);
						Hashtable ht = (Hashtable)m.getBody();
						Vector answers = (Vector)ht.get("BODY");
						boolean allowCustom = false;
						if (ht.get("CUSTOM")!= null) {
							allowCustom = true;
						}
						Poll helper = new Poll(m.getSubject(),answers,allowCustom);
						message.setContent(helper.toString());
						_polls.put(m.getMsgid(),helper);
						NewMessageNotifier nmn = new NewMessageNotifier(message,(NotificationSessionListener)_sessionListener);
						_fac.addRunnable(nmn);
					}
				} else {
					iIMSessionFactory.debug("Unrecognized content type: " + m.getContentType());
				}
			} catch (CollaborationException ex) {
				ex.printStackTrace();
			}
		} else {
			iIMSessionFactory.debug("Connection mismatch");
		}
	}

	/**
	 * A deleted message only produces a debug line.
	 */
	public void
    	messageDeleted(MessageEvent e)
	{
		iIMSessionFactory.debug("GROS CACA");
	}

	/**
	 * Maps API access levels to net levels: 1→1, 2 and 8→2, 4→6, 16→14; any other value throws.
	 */
	protected static int getNetAccessLevel(int accessLevel) throws CollaborationException {
		switch (accessLevel) {
		case 1:
			return 1;
		case 2:
		case 8:
			return 2;
		case 4:
			return 6;
		case 16:
			return 14;
		}
		throw new CollaborationException("Invalid access level " + accessLevel);
	}

	/**
	 * Inverse of getNetAccessLevel, but net level 2 maps back to 2, so an API level of 8 returns
	 * as 2.
	 */
	protected static int getConference(int netAccessLevel) throws CollaborationException {
		switch (netAccessLevel) {
		case 1:
			return 1;
		case 2:
			return 2;
		case 6:
			return 4;
		case 14:
			return 16;
		}
		throw new CollaborationException("Invalid net access level " + netAccessLevel);
	}

	/**
	 * Maps net message status to API status: -4→3, -3→4, -2 and -1→0, 0→1, 1→17, 2→2, 3→33;
	 * anything else throws.
	 */
	private int
	getApiStatus(int netStatus) throws CollaborationException {
		switch (netStatus) {
		case -4:
			return 3;
		case -3:
			return 4;
		case -2:
			return 0;
		case -1:
			return 0;
		case 0:
			return 1;
		case 1:
			return 17;
		case 2:
			return 2;
		case 3:
			return 33;
		}
		throw new CollaborationException("Unsupported Net Message status: "+netStatus);
	}

	/**
	 * Inverse of getApiStatus; API 0 maps to -1, so net -2 does not round-trip.
	 */
	private int
	getNetStatus(int status) throws CollaborationException {
		switch (status) {
		case 0:
			return -1;
		case 1:
			return 0;
		case 2:
			return 2;
		case 3:
			return -4;
		case 4:
			return -3;
		case 17:
			return 1;
		case 33:
			return 3;
		}
		throw new CollaborationException("Unsupported Message status: "+status);
	}

	/**
	 * For example, message id "m1" and recipient UID "ann@host" give "m1;ann@host"; sendMessage
	 * and both reply paths must build keys the same way.
	 */
	private String
	getMessageListenerKey(String messageId, Destination d) {
		return messageId+";"+d.getUID();
	}

	/**
	 * Reports a receipt to the listener stored for this message and recipient. The listener is
	 * removed when it returns false or when the API status is 0, 4 or 3 (net -2/-1, -3 or -4).
	 * Other statuses keep it, so net 0 (API 1) with a true return waits for more receipts. A
	 * status that cannot be mapped is printed and reported as 0, which ends tracking.
	 */
	public void
	msgStatusChange(MessageStatusEvent e) {
		String key = getMessageListenerKey(e.getMsgid(),e.getDestination());
		MessageStatusListener l = (MessageStatusListener)_messageStatusListeners.get(key);
		if (l != null) {
			int status = 0;
			try {
				status = getApiStatus(e.getStatus());
			} catch (CollaborationException x) {
				x.printStackTrace();
			}
			boolean more = l.onReceipt(e.getDestination().getUID(),status);
			if (!more || (status == 0) ||
				 (status == 4) ||
				 (status == 3)) {
				_messageStatusListeners.remove(key);
				iIMSessionFactory.debug("Removed status listener: " + key);
			}
		}
	}

	/**
	 * Scans keys starting "custom." whose values are folder names; the folder key is the name with
	 * spaces turned to underscores. For example, custom.x="My Friends",
	 * cust.usr.num.My_Friends="2", custusr.My_Friends0="a@h" and custusr.My_Friends1="g:team" give
	 * one folder with contact a@h and group team. The UIDs and group ids are then resolved in two
	 * batch calls.
	 */
	private Vector
	loadContactList(Properties p, iIMUser owner) throws CollaborationException {
		Vector folders = new Vector(10);
		ArrayList contactList = new ArrayList(10);
		ArrayList uidList = new ArrayList(10);
		ArrayList gidList = new ArrayList(10);

		// A null settings object yields an empty folder vector, not null.
		if (p == null) {
			return folders;
		}

		// parse the properties for the "custom." folder entries
		Enumeration e = p.keys();

		while (e.hasMoreElements()) {
			String temp = (String)e.nextElement();
			if (temp.startsWith(ID_CUST_GROUP)) {
				String grp = p.getProperty(temp);
				iIMContactList folder = new iIMContactList(this,grp,owner);
				// Duplicate folder names are detected with Vector.contains, so they depend on
				// iIMContactList equality; a duplicate folder adds no entries.
				if (!folders.contains(folder)) {
					folders.addElement(folder);
					String grpkey = grp.replace(' ','_');
					String sCount = p.getProperty(ID_CUST_USER_COUNT + grpkey);
					// Consumed keys are removed from the caller's Properties. Because save starts
					// from these same settings, contact-list keys are written back only for
					// folders and entries still present.
					p.remove(temp);
					iIMSessionFactory.debug("Found folder : " + grp);
					int num;
					// A missing or unparseable count leaves the folder empty; a missing index
					// inside the count is skipped without ending the loop.
					if (sCount == null) {
						continue;
					}
					try {
						num = Integer.parseInt(sCount);
					} catch (Exception x) {
						x.printStackTrace();
						continue;
					}
					iIMSessionFactory.debug("# contacts = " + num);
					for (int n = 0; n<num; n++) {
						String usrkey = ID_CUST_USER+ grpkey + Integer.toString(n);
						String id = p.getProperty(usrkey);
						if (id != null) {
							iIMSessionFactory.debug("Found user : " + id);
							if (id.startsWith(ID_CUST_LDAP_GROUP)) {
								id = id.substring(ID_CUST_LDAP_GROUP.length());
								iIMContactGroup contact = new iIMContactGroup(this,id);
								contact.addToFolder(folder);
	
								gidList.add(id);
								contactList.add(contact);
							} else {
								iIMContact contact = new iIMContact(this,id);
								contact.addToFolder(folder);
	
								uidList.add(id);
								contactList.add(contact);
							}
							p.remove(usrkey);
						}
					}
				}
			}
		}
		
		int n = uidList.size();
		int i = 0;
		String[] uidArray = new String[n];
		for (Iterator iter = uidList.iterator(); iter.hasNext();)
		{
			uidArray[i++] = (String) iter.next();
		}

		int m = gidList.size();
		int j = 0;
		String[] gidArray = new String[m];
		for (Iterator iter = gidList.iterator(); iter.hasNext();) {
			gidArray[j++] = (String) iter.next();
		}

		i = 0;
		j = 0;
		iIMContact[] contactArray = new iIMContact[n];
		iIMContactGroup[] contactGroupArray = new iIMContactGroup[m];
		for (Iterator iter = contactList.iterator(); iter.hasNext();)
		{
			PersonalStoreEntry entry = (PersonalStoreEntry) iter.next();
			
			// Entries are split by type into two arrays in list order, matching the uidArray and
			// gidArray order built above.
			if (entry.getType() == "contact")
			{
				contactArray[i++] = (iIMContact) entry;
			}
			else
			{
				contactGroupArray[j++] = (iIMContactGroup) entry;
			}
		}

		// Results are matched to contacts by index; a null result means the UID was not resolved,
		// and that contact is removed from its folder.
		iIMUser[] users = connectionFactory.getiIMUsersFromUIDs(uidArray);
		
		for (j =0; j<users.length; j++) {
			if (users[j]!=null) {
			    contactArray[j].setiIMUser(users[j]);
			} else
			{
				contactArray[j].remove();
			}
		}
		
		// Same index matching for groups, with unresolved groups removed.
		iIMGroup[] groups = connectionFactory.getiIMGroupsFromUIDs(gidArray);
		for (j=0; j<groups.length; j++) {
			if (groups[j] != null) {
				contactGroupArray[j].setiIMGroup(groups[j]);
			} else {
				contactGroupArray[j].remove();
			}
		}
		return folders;
	}

	/**
	 * Saves own folders over the login settings with a null user, then each cached other user
	 * whose settings, user and folders are all present. All three caches are then cleared, so the
	 * next getFolders reloads from the server.
	 */
	public void save()
	    throws CollaborationException
	{
		checkContactListLoaded();
		save(_config.userSettings,_personalFolders,null);
		for(Enumeration e  = _contactLists.keys(); e.hasMoreElements();)
		{
			String uid = (String)e.nextElement();
			Properties p = (Properties)_userSettings.get(uid);
			iIMUser u = (iIMUser)_userCache.get(uid);
			Collection folders = (Collection)_contactLists.get(uid);
			if (u != null && folders != null && p != null)
			{
				iIMSessionFactory.debug("Saving for: " + uid + "/" + u.getUID());
				save(p,folders,u);
			}
		}
		_contactLists.clear();
		_userSettings.clear();
		_userCache.clear();
	}

	/**
	 * A null owner saves everything; otherwise only that user's cached list is written and
	 * evicted. An uncached user does nothing, and errors come back as CollaborationException.
	 */
	public void
	save(iIMUser owner)
	    throws CollaborationException
	{
		if (owner == null) {
			save();
			return;
		}
		try {
		String uid = owner.getUID();
		Properties p = (Properties)_userSettings.get(uid);
		Collection folders = (Collection)_contactLists.get(uid);
		if (folders != null && p != null)
		{
			save(p,folders,owner);
			_contactLists.remove(uid);
			_userSettings.remove(uid);
			_userCache.remove(uid);
		}
		} catch (Exception e) {
		    throw new CollaborationException(e.toString());
		}
	}

	/**
	 * Starts from a copy of the base settings and, for each folder, writes the name key, the entry
	 * count and one indexed key per entry. Contacts store their "im" address, and groups store
	 * 'g:' plus the entry id. For example, folder "My Friends" holding a@h and group team gives
	 * custom.My_Friends, cust.usr.num.My_Friends=2, custusr.My_Friends0=a@h and
	 * custusr.My_Friends1=g:team.
	 */
	protected void save(Properties props, Collection folders, iIMUser user) throws CollaborationException {
		Properties p;
		if (props != null) {
			p = (Properties)props.clone();
		} else {
			p = new Properties();
		}

		for (Iterator iter = folders.iterator(); iter.hasNext();)
		{
			iIMContactList cl = (iIMContactList) iter.next();
			Collection entries = cl.getEntries();
			
			String grp = cl.getDisplayName();
			String grpkey = grp.replace(' ', '_');
			p.put(ID_CUST_GROUP + grpkey, grp);
			p.put(ID_CUST_USER_COUNT + grpkey,Integer.toString(entries.size()));

			int index = 0;
			for (Iterator i = entries.iterator(); i.hasNext();)
			{
				PersonalStoreEntry e = (PersonalStoreEntry) i.next();
				if (e.getType() == "contact")
				{
					iIMContact c = (iIMContact) e;
					p.put(ID_CUST_USER + grpkey + Integer.toString(index), c.getAddress("im"));
				}
				else
				{
					iIMContactGroup g = (iIMContactGroup) e;
					p.put(ID_CUST_USER + grpkey + Integer.toString(index),
					      ID_CUST_LDAP_GROUP+g.getEntryId());
				}
				index++;
			}
		}
		
		try {
		    connectionFactory.saveUserSettings(user, p, false);
		} catch (Exception e) {
		    throw new CollaborationException(e.toString());
		}
	}


    	/**
    	 * Only "conference" is answered, with every room wrapped; other types give null, and a
    	 * null room array gives an empty list.
    	 */
    	public java.util.Collection getEntries(String entryType) throws CollaborationException {
		if (entryType.equals("conference")) {
			Room[] r = connectionFactory.getRooms("*");
			LinkedList l = new LinkedList();
			if (r==null) return l;
			for (int i=0; i<r.length; i++) {
				l.add(new iIMConference(this, r[i]));
			}
			return l;
		} else {
			return null;
		}
    	}
 
    	/**
    	 * Conferences are matched on their fully qualified name; every other type is looked up in
    	 * own folders, which are loaded if needed.
    	 */
    	public PersonalStoreEntry getEntry(String entryType, String entryId) throws CollaborationException {
		if (entryType.equals("conference")) {
			Room[] r = connectionFactory.getRooms("*");
			if (r==null) return null;
			for (int i=0; i<r.length; i++) {
				if (r[i].getFQName().equals(entryId)) {
					return new iIMConference(this, r[i]);
				}
			}
			return null;
		}

		checkContactListLoaded();
		return getEntry(entryType,entryId,_personalFolders);
	}

	public PersonalStoreEntry getEntry(CollaborationPrincipal principal,
						String entryType,String entryId)
		throws CollaborationException
	{
		Collection folders = getFolders(principal,"book");
		if (folders != null) {
			return getEntry(entryType,entryId,folders);
		}
		return null;
	}

	/**
	 * Folders are matched by display name. Contact and group ids are first qualified with the
	 * server domain and then asked of each folder, and the first hit wins. An unknown type or no
	 * match gives null.
	 */
	public PersonalStoreEntry getEntry(String entryType,
						String entryId,
						Collection folders)
		throws CollaborationException
	{

		if (entryType.equals("abook") || entryType.equals("book")) {
			for (Iterator iter = folders.iterator(); iter.hasNext();)
			{
				iIMContactList cl = (iIMContactList) iter.next();
				if (cl.getDisplayName().equals(entryId)) {
					return cl;
				}
			}
	    	} else if (entryType.equals("contact")) {
			entryId = StringUtility.appendDomainToAddress(entryId, connectionFactory.getServerName());
			for (Iterator iter = folders.iterator(); iter.hasNext();)
			{
				iIMContactList cl = (iIMContactList) iter.next();
				PersonalStoreEntry c = cl.getEntry(entryId);
				if (c != null)
				{
					return c;
				}
			}
	    	} else if (entryType.equals("group")) {
			entryId = StringUtility.appendDomainToAddress(entryId, connectionFactory.getServerName());
			for (Iterator iter = folders.iterator(); iter.hasNext();)
			{
				iIMContactList cl = (iIMContactList) iter.next();
				PersonalStoreEntry c = cl.getEntry(entryId);
				if (c != null)
				{
					return c;
				}
			}
		}

		return null;
	}


    /**
     * Returns the live own-folder vector, so additions or removals by callers are what the next
     * save writes.
     */
    public Collection
    getFolders(String entryType)
	throws CollaborationException
    {
	// list of contact lists, ignore type.

	checkContactListLoaded();

	return _personalFolders;
    }

	/**
	 * The principal must be an iIMCollaborationPrincipal, or the cast throws ClassCastException.
	 */
	public Collection
	getFolders(CollaborationPrincipal p, String entryType) throws CollaborationException {
		iIMUser u = (iIMUser)((iIMCollaborationPrincipal)p).getiIMPrincipal();
		return getFolders(u,entryType);
	}

	/**
	 * Loads own folders first, then another user's list on first request, caching its folders,
	 * settings and user object under the UID for save and getProfile; errors are rethrown as
	 * CollaborationException.
	 */
	public Collection
	getFolders(iIMUser u, String entryType) throws CollaborationException {
	// list of contact lists, ignore type.
		try {
		checkContactListLoaded();
		
		Collection folders = (Collection)_contactLists.get(u.getUID());
		if (folders == null) {
			    Properties settings = connectionFactory.getUserSettings(u);
			    folders = loadContactList(settings, u);
			    _contactLists.put(u.getUID(),folders);
			    _userSettings.put(u.getUID(),settings); // "clean" version
			    _userCache.put(u.getUID(),u);
		}
		return folders;
		} catch (Exception e) {
		    throw new CollaborationException(e.toString());
		}
	}

    public PersonalStoreEntry
    createEntry(String entryType, String displayName)
	throws CollaborationException
    {

	checkContactListLoaded();
	return createEntry(null,entryType,displayName,_personalFolders);
    }

    /**
     * Works on the principal's folders, so a new folder lands in that user's cached list and is
     * written by save(owner).
     */
    public PersonalStoreEntry
    createEntry(CollaborationPrincipal principal, String entryType, String displayName)
    throws CollaborationException
    {
		checkContactListLoaded();
		iIMUser u = (iIMUser)((iIMCollaborationPrincipal)principal).getiIMPrincipal();
		Collection folders = getFolders(principal,"book");
		if (folders == null) {
			folders = new Vector();
		}
		return createEntry(u,entryType,displayName,folders);
	}

    	/**
    	 * Books need a name that is not already used and are added to the given folders. Contacts
    	 * and groups are only created and belong to no folder until added; any other type throws.
    	 */
    	private PersonalStoreEntry
    	createEntry(iIMUser u,String entryType, String displayName, Collection folders)
	throws CollaborationException

    	{
		if(entryType.equals("book")||entryType.equals("abook")) {	
			PersonalStoreEntry entry = getEntry(entryType,displayName,folders);
			if (entry != null) {
				throw new CollaborationException("Folder name " + displayName + " already present!");
			}
			iIMContactList newcl  = new iIMContactList(this,displayName,u);
			folders.add(newcl);
			return newcl;
		} else if (entryType.equals("contact")) { 
			return new iIMContact(this,displayName);
		} else if (entryType.equals("group")) { 
			return new iIMContactGroup(this,displayName);
		} else { 
			throw new CollaborationException("Unsupported entry type: " + entryType);
		}
	}

    /**
     * Removes the list from the owner's folders, or from own folders when u is null, then saves; a
     * null u makes save write own and every cached user's lists.
     */
    protected void removeContactList(iIMContactList cl, iIMUser u) throws CollaborationException {
	checkContactListLoaded();
	Collection folders;
	if (u != null)
	{
		iIMSessionFactory.debug("removing contact list " + cl.getDisplayName() + " for " + u.getUID());
		folders = getFolders(u,"book");
	}
	else
	{
		iIMSessionFactory.debug("removing contact list " + cl.getDisplayName());
		folders = _personalFolders;
	}
	if (folders != null)
		folders.remove(cl);
	save(u);
    }

	/**
	 * Records the attribute keys as not-to-save for the user's UID, then copies the attributes and
	 * every setting outside the three contact-list prefixes. With a null owner, the UID comes from
	 * the current user while the profile keeps the null owner.
	 */
	private iIMProfile
	loadProfile(Map m, Properties p, iIMUser owner) 
		throws CollaborationException 
		{
		Properties prop = new Properties();
		iIMUser u = owner;
		if (u==null) {
			u = connectionFactory.getCurrentUser();
		}
		_noSaveAttrs.put(u.getUID(),m.keySet());
		prop.putAll(m);
		if (p != null) {
			Iterator i = p.entrySet().iterator();
			while(i.hasNext()) {
				Map.Entry e = (Map.Entry)i.next();
				String temp = (String)e.getKey();
				if (!temp.startsWith(ID_CUST_GROUP) && 
						!temp.startsWith(ID_CUST_USER) && 
						!temp.startsWith(ID_CUST_USER_COUNT)) {
					prop.put(temp,e.getValue());
				}
			}
		}
		return new iIMProfile(this,"IM Profile",prop,owner);
	}

	public PersonalProfile
	getProfile() throws CollaborationException {
		return _personalProfile;
	}

	public PersonalProfile
	getProfile(CollaborationPrincipal p) throws CollaborationException {
		iIMUser u = (iIMUser)((iIMCollaborationPrincipal)p).getiIMPrincipal();
		return getProfile(u);
	}

	/**
	 * Cached per UID. The settings part comes from _userSettings, which holds data only after
	 * getFolders has loaded that user, so an earlier call builds the profile from attributes
	 * alone.
	 */
	private PersonalProfile
	getProfile(iIMUser u) throws CollaborationException {
		if (u==null) {
			return _personalProfile;
		}
		PersonalProfile profile = null;
		try {
			profile = (PersonalProfile)_profiles.get(u.getUID());
			if (profile == null) {
				Properties p = (Properties)_userSettings.get(u.getUID());
				profile = loadProfile(u.getAttributes(),p,u);
				_profiles.put(u.getUID(),profile);
			}
			return profile;
		} catch (Exception e) {
		    throw new CollaborationException(e.toString());
		}
	}

	/**
	 * Saves own profile under the current user.
	 */
	public void saveProfile() throws CollaborationException {
		saveProfile(_personalProfile,connectionFactory.getCurrentUser());
	}

	/**
	 * Only a cached profile is saved; it is then evicted together with its no-save key set, and an
	 * uncached user does nothing.
	 */
	public void
	saveProfile(iIMUser owner) throws CollaborationException {
		if (owner == null) {
			saveProfile();
			return;
		}
		try {
		String uid = owner.getUID();
		iIMProfile profile = (iIMProfile)_profiles.get(uid);
		if (profile != null)
		{
			saveProfile(profile,owner);
			_profiles.remove(uid);
			_noSaveAttrs.remove(uid);
		}
		} catch (Exception e) {
		    throw new CollaborationException(e.toString());
		}
	}

	/**
	 * Drops every key recorded by loadProfile as a directory attribute before saving with the flag
	 * true; with no recorded set, all properties are saved.
	 */
	protected void 
	saveProfile(iIMProfile profile, iIMUser u) throws CollaborationException {
		Properties props = (Properties)profile.getProperties();

		Set nosave = (Set)_noSaveAttrs.get(u.getUID());
		Properties pclean;
		if (nosave != null) {
			pclean = new Properties();
			Iterator i = props.entrySet().iterator();
	
			while(i.hasNext()) {
				Map.Entry e = (Map.Entry)i.next();
				String temp = (String)e.getKey();
				if (nosave.contains(temp)) continue;
				pclean.put(temp,e.getValue());
			}
		} else {
			pclean = props;
		}
		try {
			connectionFactory.saveUserSettings(u, pclean, true);
		} catch (Exception ex) {
			throw new CollaborationException(ex.toString());
		}
	}

	/**
	 * Passes a null user for own profile to the settings save.
	 */
	public void
	removeProfile() throws CollaborationException {
		removeProfile(_personalProfile,null);
	}

	public void
	removeProfile(iIMUser owner) throws CollaborationException {
		if (owner == null) {
			removeProfile();
			return;
		}
		try {
		String uid = owner.getUID();
		iIMProfile profile = (iIMProfile)_profiles.get(uid);
			if (profile != null)
			{
				removeProfile(profile,owner);
				_profiles.remove(uid);
			}
		} catch (Exception e) {
		    throw new CollaborationException(e.toString());
		}
	}

	/**
	 * Clears the profile's own property object in place and then saves the empty set with the flag
	 * false.
	 */
	protected void 
	removeProfile(iIMProfile profile, iIMUser u) throws CollaborationException {
		Properties p = (Properties)profile.getProperties();
		p.clear();
		try {
			connectionFactory.saveUserSettings(u, p, false);
		} catch (Exception e) {
			throw new CollaborationException(e.toString());
		}
	}

    	/**
    	 * Rules are never added; getAccessRules returns one fixed rule.
    	 */
    	public void addAccessRule(PresenceAccessRule rule) throws CollaborationException {
		throw new CollaborationException("Only one rule is supported");
	}

	/**
		A single rule built from the current user's access list is kept;
		presentity is not used.
	*/
    	public java.util.Collection getAccessRules(String presentity) throws CollaborationException {
		// Built once per session; later calls return the same list without asking the server
		// again.
		if (_acl == null) {
			_acl = new ArrayList();
			_bacl = connectionFactory.getUserACL(connectionFactory.getServerName(),connectionFactory.getCurrentUser());
			if (_bacl == null) {
				_bacl = new BooleanAccessControlList();
				_bacl.setDefault(true);
			}
			PresenceAccessRule par = new iIMPresenceAccessRule(this,_bacl);
			_acl.add(par);
		}
		return _acl;	
	}

	/**
	 * Needs getAccessRules to have built _acl first, and saves the single rule it holds.
	 */
	public void saveAccessRules()throws CollaborationException {
		((iIMPresenceAccessRule)_acl.get(0)).save();
	}

	/**
	 * Resolves the UID after qualifying it with the server domain and throws when no user is
	 * found.
	 */
	public CollaborationPrincipal
	createPrincipal(String uid) throws CollaborationException {

		iIMPrincipal p = getNetPrincipal(uid);
		if (p==null) {
			throw new CollaborationException("Principal " + uid + " not found");
		}

		return new iIMCollaborationPrincipal(p);
	}

	public CollaborationPrincipal
	createPrincipal(String uid, String displayName) throws CollaborationException {
		
		iIMPrincipal p = getNetPrincipal(uid);
		if (p==null) {
			throw new CollaborationException("Principal " + uid + " not found");
		}
		
		return new iIMCollaborationPrincipal(p);
	}

	protected iIMPrincipal getNetPrincipal(String uid) throws CollaborationException
	{
	    return connectionFactory.getiIMUserFromUID(StringUtility.appendDomainToAddress(uid,connectionFactory.getServerName()));
	}

	/**
	 * Wraps the current user in a new principal object on every call.
	 */
	public CollaborationPrincipal getPrincipal() throws CollaborationException {
		return new iIMCollaborationPrincipal(connectionFactory.getCurrentUser());
	}

	public void updateAvailable(ConnectionEvent e) {}

	/**
	 * Removes this session from the factory and reports the event text to the listener as a
	 * CollaborationException.
	 */
	public void connectionLost(ConnectionEvent e) {
		iIMSessionFactory.debug("Connection lost: " + e.toString());
		_fac.removeSession(this);
		if (_sessionListener != null) {
			_sessionListener.onError(new CollaborationException(e.toString()));
		}
	}

	/**
	 * Type 0 searches by id with the pattern as is, type 1 wraps it as "*ann*", type 2 gives
	 * "ann*" and type 3 gives "*ann". Any other type passes the pattern unchanged. An empty or
	 * null result returns null, not an empty array.
	 */
	public CollaborationPrincipal[]
	searchPrincipals(int searchType, String pattern) throws CollaborationException 
	{
		/*
			get list of iIMPrincipals
			convert to CollaborationPrincipals
			return array
		*/ 
		
		String wildcard = pattern;
		boolean byid = false;
		switch (searchType) {
			case 0:
			byid = true;
			break;
			case 1:
			wildcard = "*"+pattern+"*";
			break;
			case 2:
			wildcard = pattern+"*";
			break;
			case 3:
			wildcard = "*"+pattern;
			break;
		}

		UserSearchReply r = connectionFactory.searchForiIMUsers("",wildcard,byid);

		iIMPrincipal[] p = r.getPrincipals();
		if (p == null || p.length==0) {
			return null;
		} else {
			iIMCollaborationPrincipal[] result = new iIMCollaborationPrincipal[p.length];
			for(int i=0; i<p.length; i++) {
				result[i] = new iIMCollaborationPrincipal(p[i]);
			}
			return result;
		}
	}

	/**
	 * Same wildcard rules as searchPrincipals, without the by-id flag; type 0 and unknown types
	 * keep the pattern.
	 */
	private String 
	getFilter(String pattern, int searchType) {
		String filter = pattern;
		switch (searchType) {
			case 1:
			filter = "*"+pattern+"*";
			break;
			case 2:
			filter = pattern+"*";
			break;
			case 3:
			filter = "*"+pattern;
			break;
			case 0:
			break;
			}
			return filter;
	}

	/**
	 * Conferences are searched across all domains with the filter and wrapped; a null room array
	 * gives null. Contact and group searches run but return null, and other types give null.
	 */
	public PersonalStoreEntry[]
	search(int searchType, String pattern, String entryType) throws CollaborationException {
		if (entryType.equals("conference")) {
			String filter = getFilter(pattern,searchType);
			Room[] r = connectionFactory.searchRooms("*",filter);
			if (r == null) return null;
			
			iIMConference[] result = new iIMConference[r.length];
			for (int i=0; i<r.length; i++) {
				result[i] = new iIMConference(this, r[i]);
			}
			return result;
		} else if (entryType.equals("contact") || entryType.equals("group")) {
			searchPrincipals(searchType,pattern);
			// principal results are not turned into entries
			return null;
		}
		return null;
	}

    /**
     * Both room subscription calls act for the current user.
     */
    public void removeRoomSubscription(Destination d)
        throws CollaborationException
    {
        connectionFactory.unsubscribe(d, connectionFactory.getCurrentUser());
    }

    public void addRoomSubscription(Destination d)
        throws CollaborationException
    {
        connectionFactory.subscribe(d, connectionFactory.getCurrentUser());
    }

    /**
     * These presence, service, privacy-list and registration methods return null or do nothing.
     */
    public Presence[] fetchPresence(String[] presentity)
            throws CollaborationException
    {
        return null;
    }

    public Presence fetchPresence(String presentity)
            throws CollaborationException
    {
        return null;
    }

    public NotificationService getNotificationService()
            throws CollaborationException
    {
        return null;
    }

    public ConferenceService getConferenceService()
            throws CollaborationException
    {
        return null;
    }

    public NewsService getNewsService()
            throws CollaborationException
    {
        return null;
    }

    public StreamingService getStreamingService()
            throws CollaborationException
    {
        return null;
    }

    public void cancel(String presentity)
            throws CollaborationException
    {
    }

    public void addPrivacyList(PrivacyList list)
            throws CollaborationException
    {
    }

    public void removePrivacyList(String name)
            throws CollaborationException
    {
    }

    public PrivacyList createPrivacyList(String name)
            throws CollaborationException
    {
        return null;
    }

    public String getActivePrivacyListName()
            throws CollaborationException
    {
        return null;
    }

    public String getDefaultPrivacyListName()
            throws CollaborationException
    {
        return null;
    }

    public PersonalStoreService getPersonalStoreService()
            throws CollaborationException
    {
        return null;
    }

    public PresenceService getPresenceService()
            throws CollaborationException
    {
        return null;
    }

    public void setActivePrivacyListName(String name)
            throws CollaborationException
    {
    }

    public void setDefaultPrivacyListName(String name)
            throws CollaborationException
    {
    }
    
    /**
     * Only one listener is held; it is replaced through setSessionListener, and adding or removing
     * throws UnsupportedOperationException.
     */
    public void addSessionListener(CollaborationSessionListener listener)
    {
    	throw new UnsupportedOperationException();
    }
    
    public void removeSessionListener(CollaborationSessionListener listener)
    {
    	throw new UnsupportedOperationException();
    }

	public void unregister(RegistrationListener listener)
		throws CollaborationException {
	}

	public void unregister() throws CollaborationException {
	}

	public void changePassword(String password, RegistrationListener listener)
		throws CollaborationException {
	}

	/**
	 * Media is not offered and every call throws UnsupportedOperationException.
	 */
	public MediaService getMediaService()
		throws CollaborationException {
		throw new UnsupportedOperationException();
	}
}
