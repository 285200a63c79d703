/*
 * Represents a user hosted on this server and caches three kinds of per-user state: private
 * property settings, privacy lists and the roster. Each is loaded lazily from user settings
 * storage, and older stored formats are migrated when nothing newer is found. A packet that cannot
 * be delivered can be mailed to forwarding, pager or SMS addresses taken from the private
 * properties, and can also be written as an XML file in the user's settings directory. A
 * SendQueued task later replays those files into a new session and applies AMP rules. Roster and
 * privacy each sit behind an RWLock: getRoster and getPrivacy return the cached tree with the lock
 * held, and callers give it back through releaseRoster/releasePrivacy or saveRoster/savePrivacy.
 * The caches are dropped once no hosted session remains and no one holds the lock.
 */
package com.meltatra.im.server;

import com.meltatra.im.server.util.LazyDate;
import com.meltatra.im.server.util.RWLock;
import com.sun.im.provider.UserSettingsStorageProvider;
import com.sun.im.service.CollaborationPrincipal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintStream;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.format.DateTimeProfileFormat;
import org.jabberstudio.jso.x.core.PrivacyList;
import org.jabberstudio.jso.x.core.PrivacyQuery;
import org.jabberstudio.jso.x.core.RosterQuery;
import org.netbeans.lib.collab.xmpp.jso.iface.x.amp.AMPExtension;
import org.netbeans.lib.collab.xmpp.jso.iface.x.amp.AMPRule;
import org.netbeans.lib.collab.xmpp.jso.iface.x.amp.AMPUtilities;

/**
 * Implements Discoverable through fillInfo, fillItems and the other disco methods near the end;
 * all per-user state below is instance state, while the lazily resolved Class fields at the bottom
 * are shared by every instance.
 */
public class LocalUser extends BaseUser implements Discoverable {
    private static DateTimeProfileFormat _dateFormat =
        DateTimeProfileFormat.getInstance(3);
    /**
     * Resolved once when the class loads and shared by all users; raw old-format settings are read
     * from it when newer stored settings are missing, and it is passed to the migration helpers.
     */
    static UserSettingsStorageProvider us = 
	RealmManager.getUserSettingsStorageProvider();

    boolean probed = false;
    long cacheTime = 0;
    long lastCacheAccess = 0;

    /** archiving enable bit */
    private static final int ID_ARCHIVE_ENABLED = 0x1;

    /** alert archiving enable bit */
    public static final int ID_ARCHIVE_ALERTS_ENABLED = 0x4;

    /** poll archiving enable bit */
    public static final int ID_ARCHIVE_POLLS_ENABLED = 0x8;

    /**
     * Null means not yet loaded: getPrivateProperty and forward test it to trigger
     * getPrivateProperties, and updateUser resets it to force a reload.
     */
    private StreamElement sunmsgrElement = null; // dom representation of the data
    // java representation of the data: property name to a value or a set of values
    private Map privateProperties = new HashMap();

    /**
     * Guards _privacy; getPrivacy takes it and releasePrivacy or savePrivacy gives it back, while
     * activatePrivacyList, deactivatePrivacyList and initPrivacy only assert that the caller holds
     * it.
     */
    private RWLock privacyLock = new RWLock();
    private PrivacyQuery _privacy;

    /**
     * Cached roster, null until getRoster or addRosterItem builds it; _rosterIndex maps each
     * item's jid attribute string to its item element and is cleared whenever the roster is
     * dropped, so both change together under rosterLock.
     */
    private StreamElement _roster = null;
    private Hashtable _rosterIndex = new Hashtable();
    private RWLock rosterLock = new RWLock();

    public LocalUser(String userID, String domain, String displayName) {
	super(userID, domain, displayName);
    }

    public LocalUser(String userID, String domain, String displayName,String userEmail) {
	super(userID, domain, displayName, userEmail);
    }

    public LocalUser(String userID, String domain) {
	super(userID, domain);
    }

    /**
     * Falls back to defaultVal only when the inherited lookup yields null; an empty string is
     * returned as is.
     */
    private String getProperty(String propName, String defaultVal) {
	String val = this.getProperty(propName);

	if (val == null) {
	    val = defaultVal;
	}

	return val;
    }

    public void dispose() {
        // clean up the object upon user deletion
    }

    public boolean hasForwarding() {
        // All local users can support forwarding
        return true;
    }

    public boolean hasAlertArchiving() {
	// Both the general archive bit and the alert bit must be set: an archive.options value of 5
	// (binary 101) gives true, 4 gives false because bit 0x1 is clear, and an unset option reads
	// as 0. A non-numeric value makes Integer.parseInt throw NumberFormatException.
	String val = this.getProperty("archive.options", "0");
	int optMask = Integer.parseInt(val);
	return ((optMask & ID_ARCHIVE_ALERTS_ENABLED) != 0) &&
	    ((optMask & ID_ARCHIVE_ENABLED) != 0);
    }

    public String getPrivateProperty(String propertyName) {
	// Loads the properties on first use; with no session at hand the load goes through
	// getPrivateProperties with null.
	if (sunmsgrElement==null) {
	    getPrivateProperties(null);
	}
	return (String)privateProperties.get(propertyName);
    }

    // The current implementation implies only one "to" address (i.e. EMAIL address)
    // for a user but there might be several. We need to modify this
    // if this changes
    // It returns a bit mask:
    // 2 packet saved for later delivery
    // 8 packet forwarded immediately

    public int forward(Packet p,  BaseUser from) {
	// Accumulates the flags described above: 8 once any forwarding mail goes out (several forwards
	// still leave it at 8) and 2 when the packet is queued.
	int status = 0; // initial status: do nothing

	if (p instanceof Message) {
	    // We check if forwarding data is present only for messages
	    if (sunmsgrElement == null) {
		// The properties are loaded through the sender's session; when the sender has none, the
		// map stays empty and every check below takes its default, so email forwarding and
		// queueing both happen.
		StreamEndPoint s = from.getSession();
		
		if (s != null) {
		    getPrivateProperties(s);
		}
	    }

	    Message m = (Message)p;
	    
	    String to;
	    String forwEmail = (String) privateProperties.get("forward.email");
	    // Email forwarding is on unless the property holds something other than true, while pager
	    // and SMS below must be explicitly true; each falls back to the account email address when
	    // no dedicated address is stored.
	    if ((forwEmail == null) || "true".equalsIgnoreCase(forwEmail)) {
		// forward email
		// get the address to send emails to
		to = (String) privateProperties.get("forward.email.addr");
		if (to == null) {
		    to = getEmailAddress();
		}
				
		NMS.get().sendEmail(m.getSubject(), m.getBody(), from, to, false
				    , m.getDeclaredLocale());
		status|=8;
	    }
			
	    forwEmail = (String) privateProperties.get("forward.pager");
	    if ((forwEmail != null) && forwEmail.equalsIgnoreCase("true")) {
		// forward to pager
		// get the address to send emails to
		to = (String) privateProperties.get("forward.pager.addr");
		if (to == null) {
		    to = getEmailAddress();
		}
						
		NMS.get().sendEmail(m.getSubject(), m.getBody(), from, to, true
				    , m.getDeclaredLocale());
		status |= 8;
	    }
			
	    forwEmail = (String) privateProperties.get("forward.sms");
	    if ((forwEmail != null) && (forwEmail.equalsIgnoreCase("true"))) {
		// forward to sms
		// get the address to send emails to
		to = (String) privateProperties.get("forward.sms.addr");
		if (to == null) {
		    to = getEmailAddress();
		}
				
		NMS.get().sendEmail(m.getSubject(), m.getBody(), from, to, true
				    , m.getDeclaredLocale());
		status |= 8;
	    }
			
	    String fwd = (String) privateProperties.get("alerts.offline.deliver");
	    // queue the message if we are not asked specifically not to queue
	    if (fwd == null || "true".equalsIgnoreCase(fwd)) {
		// queue the message
		if (queuePacket(p)) {
		    status |= 2;
		}
	    }
	} else {
	    // We only queue non-message packets
	    if (queuePacket(p)) {
		status |= 2;
	    }
	}
	  
	if (status == 0) {
	    status = 0;
	}

	// Example: with no properties set and a successful write, email forwarding sets 8 and queueing
	// sets 2, so 10 is returned; if the write fails the result is 8.
	return status;
    }


    boolean queuePacket(Packet p) {

	File file; 

	// A subscription request is stored once per sender in its .pss file; a second request from the
	// same sender leaves the existing file untouched and still counts as queued.
	if ((p instanceof Presence) && Presence.SUBSCRIBE.equals(p.getType())) {
	    file = getStoredSubscription(p.getFrom());
	    if (file.exists()) {
		Log.info("User[" + getUID()+
			 "] already recorded subscription from "+p.getFrom().toString());
		return true;
	    }
	} else {
	    file = FileUserSettings.getUserRootDir(this, true);
	    
	    // Other packets get a name from a random remainder and the current time in milliseconds.
	    // The remainder can be negative, so a leading minus is stripped: -123 at time 1000 becomes
	    // 123.1000.msg.
	    String filename = Integer.toString(_random.nextInt()%7901) +
		"." + Long.toString (LazyDate.getDate().getTime()) + ".msg";
	    
	    if (filename.startsWith("-")) {
		filename = filename.substring(1);
	    }
	    
	    file = new File(file, filename);
	}

	try {
	    // The packet is stored as its XML text in UTF-8; on any failure a partly written file is
	    // deleted so replay does not try to parse it, and false tells forward not to set the
	    // queued flag.
	    FileOutputStream os = new FileOutputStream(file);
	    String xml = p.toString();
	    if (Log.dbgon()) {
		Log.debug("User[" + getUID()+
			  "] saving for later delivery: "+xml);
	    }
	    os.write(xml.getBytes("UTF-8"));
	    os.close();
	    return true;
	}    catch (Exception e) {
	    Log.printStackTrace(e);
	    Log.error("Unable to save packet for later delivery: "+e.toString());
	    if (file.exists()) {
		file.delete();
	    }
	    return false;
	}
    }

    public void sendOfflinePackets(StreamEndPoint session) {
        // Replay runs on a pooled worker thread, so this returns before any stored packet has been
        // sent.
        ThreadPoolManager.getWorker().addRunnable(new SendQueued(session));
    }

    /**
     * Replays every stored .msg and .pss file of the user into one session. Each file is handled
     * on its own: an exception renames it with a .bad suffix, and since the filter below accepts
     * only .msg and .pss, such files are skipped on later runs.
     */
    class SendQueued implements Runnable {
	StreamEndPoint session;

	SendQueued(StreamEndPoint session) {
	    this.session = session;
	}

	public void run() {
	    // A null directory means nothing has been stored for this user, so there is nothing to
	    // replay.
	    File root = FileUserSettings.getUserRootDir(LocalUser.this, false);
	    if (null == root) {return;}
	    String filenames[] =
		root.list(new FilenameFilter() {
			public boolean accept(File dir, String fname) {
			    return (fname.endsWith(".msg") || fname.endsWith(".pss"));
			}
		    });
	    // One timestamp is taken for the whole run and used for every AMP expiry check.
	    Date now = new Date();
	    for (int i = 0; i < filenames.length; i++) {
		File f = new File(root, filenames[i]);
		try {
		    FileInputStream is = new FileInputStream(f);
		    // TBD shouldn't we use importStream()?
		    org.w3c.dom.Element element = AbstractHandler.parseXML(is);
		    is.close();
		    // The parsed DOM element becomes a packet object through the receiving session's
		    // import.
		    Packet p = (Packet)session.importElement(element);
		    // A subscription that was queued as an ordinary .msg file is moved into the per-sender
		    // .pss store by queuePacket rather than delivered here; the .pss file is picked up by
		    // a later replay.
		    if (filenames[i].endsWith(".msg") &&
			(p instanceof Presence) &&
			Presence.SUBSCRIBE.equals(p.getType())) {
			// If we have another subscription queued up just
			// requeue it.
			queuePacket(p);
			f.delete();
			continue;
		    }
		    // Stored subscriptions whose sender no longer resolves to a user are discarded instead
		    // of delivered.
		    if ( Presence.SUBSCRIBE.equals(p.getType()) &&
			 (null != p.getFrom()) &&
			 (null == AbstractHandler.getUser(p.getFrom())) ) {
			f.delete();
			continue;
		    }

		    AMPRule rule = null;
		    AMPRule.Action action = null;
		    AMPExtension amp = (AMPExtension)p.getExtension("http://jabber.org/protocol/amp");
		    if (null != amp) {
			// Rules are evaluated for direct delivery to this session's resource; no AMP extension
			// or a null rule leaves action null, which falls through to normal delivery.
			rule = amp.evaluate(p, AMPRule.DIRECT,
					    session.getJID().getResource(), now);
			if (null != rule) {
			    action = rule.getAction();
			}
		    }
		    // DEFER keeps the file for a later replay, DROP deletes it, ALERT and ERROR delete it
		    // and send an AMP response to the sender, and anything else delivers the packet, with
		    // NOTIFY also sending a response first.
		    if (AMPRule.DEFER.equals(action)) {
			// nothing to do
		    } else if (AMPRule.DROP.equals(action)) {
			if (Log.dbgon()) {
			    Log.debug("User[" + getUID()+
				      "] discarding expired message, rule="+amp);
			}
			f.delete();
		    } else if (AMPRule.ALERT.equals(action) || AMPRule.ERROR.equals(action)) {
			f.delete();
			// We ask amp utilities to construct response and create return packet
			AMPUtilities.initResponse(session.getDataFactory(), p, rule, null);
			sendAMPResponse(p);
		    } else {
			if (null != amp) {
			    // remove AMP extension so it will not be detected as enabled
			    amp.detach();
			    if (null != rule) {
				AMPRule rule1 = rule;
				if (AMPRule.NOTIFY.equals(action)) {
				    // We ask amp utilities to construct response
				    AMPUtilities.initResponse(session.getDataFactory(), p, rule, null);
				    sendAMPResponse(p);
				}
			    }
			    // deliver a copy without the AMP extension, then restore it on the stored packet
			    Packet tosend = (Packet)p.copy();
			    tosend.setTo(session.getJID());
			    session.send(tosend);
			    p.add(amp);
			} else {
			    p.setTo(session.getJID());
			    session.send(p);
			}
			// Stored subscriptions (.pss) are kept; other files are deleted and archived.
			if (!filenames[i].endsWith(".pss")) {
			    f.delete();
			    // Archiving happens only for delivered files that are removed, using the packet
			    // with its AMP extension restored.
			    ArchiveProviders.archiveMessage(session, p, null);
			}
		    }
		} catch (Exception e) {
		    Log.error("Failed to process stored message "+
			      filenames[i]+" "+e);
		    // Renaming rather than deleting keeps the content on disk while removing it from
		    // future runs.
		    f.renameTo(new File(root, filenames[i]+".bad"));
		}
	    }
	}
    }

    /**
     * Turns the packet prepared by AMPUtilities into a reply: it is addressed back to its sender,
     * sent from the bare domain JID of that user's server, and dropped without notice when the
     * sender is not a known user; errors are only logged.
     */
    private void sendAMPResponse(Packet packet) {
	packet.setTo(packet.getFrom());
	try {
	    BaseUser u = AbstractHandler.getUser(packet.getTo());
	    if (null != u) {
		packet.setFrom(new org.jabberstudio.jso.JID("", u.getJID().getDomain(), ""));
		u.send(packet);
	    }
	} catch (Exception e) {
	    Log.printStackTrace(e);
	}
    }

    boolean deleteStoredSubscription(JID from) {
	return deleteStoredSubscription(from.toString());
    }

    /**
     * Returns true when no subscription from this sender is stored, so callers can treat a missing
     * record as already removed; otherwise returns whether the file deletion succeeded.
     */
    boolean deleteStoredSubscription(String from) {
	File file = getStoredSubscription(from);

	if (!file.exists()) {
	    if (Log.dbgon()) {
		Log.debug("User[" + getUID()+
			  "] no recorded subscription from "+from.toString());
	    }
	    return true;
	}
	return file.delete();
    }

    /**
     * Records a subscription from one sender as its .pss file and returns false without writing
     * when one is already stored. The packet's from is set to the given JID first, even when false
     * is returned.
     */
    boolean addStoredSubscription(JID from, Packet p) {
	File file = getStoredSubscription(from);
	p.setFrom(from);
	if (!file.exists()) {
	    if (Log.dbgon()) {
		Log.debug("User[" + getUID()+
			  "] no recorded subscription from "+from);
	    }
	} else {
	    return false;
	}

	try {
	    FileOutputStream os = new FileOutputStream(file);
	    String xml = p.toString();
	    if (Log.dbgon()) {
		Log.debug("User[" + getUID()+
			  "] saving subscription for the record: "+xml);
	    }
	    os.write(xml.getBytes("UTF-8"));
	    os.close();
	    return true;
	}    catch (Exception e) {
	    Log.printStackTrace(e);
	    Log.error("[LocalUser] Unable to save subscription for the record: "+e.toString());
	    if (file.exists()) {
		file.delete();
	    }
	    return false;
	}
    }

    private File getStoredSubscription(JID from) {
	return getStoredSubscription(from.toString());
    }

    /**
     * Each sender maps to exactly one file in the user's settings directory, named from the
     * escaped JID string plus .pss.
     */
    private File getStoredSubscription(String from) {
	File root = FileUserSettings.getUserRootDir(this, true);
	    
	String filename = toSubscriptionFileName(from)+".pss";

	return new File(root, filename);
    }

    /**
     * Escapes only percent, slash and the platform separator as a percent sign plus upper-case
     * hex, so the result is a single file name and distinct JIDs stay distinct: a/b%c becomes
     * a%2Fb%25c. Other characters are copied unchanged.
     */
    private static String toSubscriptionFileName(String from) {
	StringBuffer sb = new StringBuffer(from.length());
	for (int i = 0; i < from.length(); i++) {
	    char c = from.charAt(i);
	    if (c == '%' || c == '/' || c == File.separatorChar) {
		sb.append('%');
		String hex = Integer.toHexString(c).toUpperCase();
		if (hex.length() < 2) {
		    sb.append('0');
		}
		sb.append(hex);
	    } else {
		sb.append(c);
	    }
	}
	return sb.toString();
    }

    /**
     * Send a message to this user's current session, if any.
     * @param origin the JID this packet is originated from
     * @param msgType subject of the message
     * @param contentType MIME type of the message content
     * @param body message content
     */
    public void sendMessage(org.jabberstudio.jso.JID origin, String msgType, String contentType, String body) throws org.jabberstudio.jso.StreamException {
	// Does nothing when the user has no current session; the message is built with that session's
	// stream factory and default namespace and addressed to the session's full JID.
	StreamEndPoint s = getSession();
	if (null != s) {
	    StreamDataFactory sdf = s.getStream().getDataFactory();
	    // The Message class is resolved on first use and cached in a static field shared by all
	    // users.
	    Message m = (Message)sdf.createPacketNode(sdf.createNSI("message",
							      s.getStream().getDefaultNamespace()),
						      null != messageClass ? messageClass :
						      (messageClass =
						       classForName("org.jabberstudio.jso.Message")));

	    m.setFrom(origin);
	    m.setTo(s.getJID());
	    m.setSubject(msgType);
	    m.setBody(body);
	    s.send(m);
	}
    }    

    /**
     * Replaces the parsed map wholesale: the element is stored and the map cleared before parsing,
     * so a null query leaves no properties, and a parse failure is logged and keeps whatever was
     * parsed up to that point.
     */
    public synchronized void setPrivateProperties(StreamElement query) {
	try {
	    sunmsgrElement = query;
	    privateProperties.clear();
	    if (query == null) {
		return;
	    }
	    // extract properties
	    StreamElement e;
	    String prop, val;
	    List valueList;
	    for (Iterator i = query.listElements().iterator(); i.hasNext();) {
		e = (StreamElement) i.next();
		prop = e.getAttributeValue("name");
		val = null;
		valueList = e.listElements();
		// A property child with no value elements is skipped, one value is stored as a trimmed
		// String, and several become a Set, so duplicates collapse: two equal values yield a
		// one-element set.
		if (valueList.size() == 0) {
		    continue;
		} else if (valueList.size() == 1) {
		    val = ((StreamElement) valueList.get(0)).normalizeTrimText();
		    privateProperties.put(prop, val);
		} else {
		    Set valueSet = new HashSet();
		    for (Iterator j = valueList.iterator(); j.hasNext();) {
			val = ((StreamElement) j.next()).normalizeTrimText();
			valueSet.add(val);
		    }
		    privateProperties.put(prop, valueSet);	    
		}
	    }

	} catch (Exception e) {
	    Log.error("Failed to set user properties: "+e.toString());
	}
    }



    /** 
     * Loads the private properties on first use, migrating old settings if needed.
     */
    public StreamElement getPrivateProperties(StreamEndPoint session) {
	// Loading happens only while the element is null; once set, later calls return the cached
	// element without touching storage.
	if (sunmsgrElement == null) {
	    try {
		sunmsgrElement = UserSettings.getPrivateSettings(this, session, "private_sunmsgr");
		// When storage holds nothing, an empty element is cached so later calls do not query
		// storage again.
		if (sunmsgrElement == null) {
		    // nothing stored yet, start with an empty element
		    StreamDataFactory fac = session.getDataFactory();
		    sunmsgrElement = fac.createElementNode(new org.jabberstudio.jso.NSI("sunmsgr", "sun:xmpp:properties"), null);
		} else {
		    setPrivateProperties(sunmsgrElement);
		}
	    } catch (Exception exc) {
		// A failure reading the new format falls back to migrating the old raw settings: the
		// migrated element replaces the cache, then the conference and news rosters are migrated
		// too. Any failure here is ignored; if no element was produced the field stays null and
		// the next call tries again.
		try {
		    String xml = us.getPrivateSettings(this, "private_sunmsgr");
		    Map m = MigrateRoster.migratePropertiesRoster(session, this, xml, us);
		    if (m != null) {
			sunmsgrElement = (StreamElement)m.get("private_sunmsgr");
		    }
		    setPrivateProperties(sunmsgrElement);
		    
		    // migrate the conference roster		    
		    String confXml = us.getPrivateSettings(this, "private_storage");
		    MigrateRoster.migrateConferenceRoster(this, confXml, us);
		    
		    // migrate news roster
		    String newsXml = us.getNewsRoster(this);
		    MigrateRoster.migrateNewsRoster(this, newsXml, us);
		} catch (Exception e) {}
	    }
	}
	return sunmsgrElement;
    }

    
    //TODO: Verify if this code is obsolete
    public void removeSession(StreamEndPoint s) {
	super.removeSession(s);
	// Tells the archive about the logout only when archiving is enabled; addSession does the same
	// for logins.
	if (_archive.enabled()) {		
	    _archive.onLogout(getUID());		
	}
    }
	
    void probe() {
    }

    
    /**
     * Recomputes which latent presence listeners this session reaches after the active privacy
     * list changes. The listener list is cloned under the object's monitor so it can be walked
     * without holding it, and the roster is held with a read lock for the loop.
     */
    void reloadLatentListeners (StreamEndPoint session) {
	PrivacyList pl = session.getActivePrivacyList();
	session.clearPrivacyResults();
	Presence p = session.getPresenceCopy();
	if (Log.dbgon()) {
	    Log.debug("LocalUser[" + getUID()+
		      "] ReloadLatentListener new pl =  "+pl);
	}
		
	List subscriptions = null;
	StreamElement roster;
		
	synchronized (this) { // copy the subscriptions under the lock
	    subscriptions = (List)_latentSubscriptions.clone();
	    roster = null;
	}
	try {
	    // We need this to make sure that the roster is fresh
	    roster = getRoster(session, false);
			
	    // With a privacy list, presence addressed to each listener's JID is evaluated against it:
	    // allowed listeners are added and notified, blocked ones removed and notified. With no
	    // list every listener is added.
	    for (Iterator i=subscriptions.iterator(); i.hasNext();) {
		EndPointListener epl =
		    (EndPointListener) i.next();
		if (pl != null) {
		    p.setTo(epl.getJID());
		    if (PrivacyHandler.evaluate(p, this, pl, false)) {
			addListenerAndNotify(session, epl);
		    } else {
			removeListenerAndNotify(session, epl);
		    }
		} else {
		    addListenerAndNotify(session, epl);
		}
	    }
	    roster = null;
	    // roster is cleared before releasing so the catch below cannot release a second time if
	    // releaseRoster itself throws.
	    releaseRoster(); 
	} catch (Exception e) {
	    // A non-null roster means getRoster succeeded and the loop failed, so its lock is still
	    // held and is released here; if getRoster threw, it has already released its own lock. The
	    // exception is not passed on.
	    if (null != roster) {
		releaseRoster();
	    }
	}
    }
    
    /**
     * The caller must already hold the privacy lock. An unknown name returns false and leaves the
     * session's current list unchanged; a known one becomes active and the latent listeners are
     * re-evaluated against it.
     */
    public boolean activatePrivacyList(String name, StreamEndPoint session) {
	privacyLock.assertLocked();
	PrivacyList pl = _privacy.getPrivacyList(name);
	if (pl != null) {
	    session.setActivePrivacyList(pl);
	    reloadLatentListeners(session);
	    return true;
	}
	return false;
    }
		
    /**
     * Also requires the privacy lock; with no active list, reloadLatentListeners adds every latent
     * listener.
     */
    public void deactivatePrivacyList(StreamEndPoint session) {
	privacyLock.assertLocked();
	session.setActivePrivacyList(null);
	reloadLatentListeners(session);
    }
    
    
	
    /**
     * Expects the caller to hold the privacy write lock from getPrivacy(session, true), which is
     * released here whether or not the save succeeds. On failure the cache is dropped so the next
     * read reloads the stored version, and the exception is rethrown.
     */
    public void savePrivacy () throws Exception {
	try {
	    UserSettings.savePrivacy(this, _privacy.toString());
	} catch (Exception e) {
	    _privacy = null;
	    if (Log.dbgon()) {
		Log.debug("User["+getUID()+
			  "] uncached privacy");
	    }
	    throw e;
	} finally {
	    offloadPrivacy();
	    privacyLock.releaseWriteLock();
	}
    }

    /**
     * Counterpart of getPrivacy for either lock mode; the cache is offered for offloading before
     * the lock is released, so the current thread still counts as the sole holder.
     */
    public void releasePrivacy() {
	offloadPrivacy();
	privacyLock.release();
    }
    
    /**
     * The cache is dropped only when the user has no hosted session and nobody else holds the
     * lock: either no holder at all, or a single holder that is the current thread, as when called
     * just before that thread's own release.
     */
    private void offloadPrivacy() {
	if (!hasHostedSession()) {
	    if (Log.dbgon()) {
		Log.debug("User["+getUID()+
			  "] offloading privacy");
	    }
	    synchronized (this) {
		if ((0 == privacyLock.getRefCount()) ||
		    ((1 == privacyLock.getRefCount()) &&
		     privacyLock.isThreadLocked()))
		    {
			_privacy = null;
		    }
	    }
	}
    }

    // Locks the privacy - should be released after use!

    public PrivacyQuery getPrivacy(StreamEndPoint session, boolean writeLock) {
	// The lock stays held after return, including when null is returned, and must be given back
	// with releasePrivacy or, after a write lock, savePrivacy.
	if (writeLock) {
	    privacyLock.getWriteLock();
	} else {
	    privacyLock.getReadLock();
	}
	try {
	    initPrivacy(session);
	    return _privacy;
	} catch (Exception e) {
	    Log.printStackTrace(e);
	    return null;
	}
    }

    /**
     * Privacy is loaded and any default list activated for the new session after it is added to
     * the user; the archive hears of the login only when enabled.
     */
    public void addSession(StreamEndPoint s) {
	super.addSession(s);
	loadPrivacy(s);
	if (_archive.enabled()) {		
	    _archive.onLogin(getUID());		
	}
    }
    

    /**
     * Compares list names across the user's sessions except the given one, which is matched by
     * identity; sessions with no active list are ignored.
     */
    public boolean isPrivacyListInUse(String name, StreamEndPoint except)
	{
	    Iterator iter = sessionsIterator();
	    while(iter.hasNext()) {
		StreamEndPoint s = (StreamEndPoint)iter.next();
		if (s!=except) {
		    if (null!=s.getActivePrivacyList()) {
			if (s.getActivePrivacyList().getName().equals(name)) {
			    return true;
			}
		    }
		}
	    }
	    return false;
	}

    /**
     * Requires the privacy lock; the monitor also stops two lock holders, such as two readers,
     * from loading at once. Does nothing while a cache exists.
     */
    private synchronized void initPrivacy(StreamEndPoint session) {
	privacyLock.assertLocked();
	if (_privacy == null) {
	    if (Log.dbgon()) {
		Log.debug("User["+getUID()+
			  "] init privacy");
	    }

	    try {
		// If nothing is stored in the new format, old ACL settings are migrated; when migration
		// yields nothing an empty privacy query is created. Exceptions are logged and can leave
		// _privacy null, so the next call tries again.
		_privacy = (PrivacyQuery) UserSettings.getPrivacy(this, session);
		if (_privacy == null) {
		    String s = us.getPrivateSettings(this, "private_old_user_acls");
                    if (Log.dbgon()) {
			Log.debug("User["+getUID()+
				  "] old user acl =  "+s);
		    }
		    String migratedXml = MigrateRoster.migratePresenceAcl(this, s, us);
                    if (Log.dbgon()) {
			Log.debug("User["+getUID()+
				  "] migrated privacy =  "+migratedXml);
                    }
		    if (null == migratedXml) {
			_privacy = (PrivacyQuery) session.getDataFactory()
			    .createExtensionNode(PrivacyHandler.QUERY_NSI,
						 null != privacyQueryClass ? privacyQueryClass :
						 (privacyQueryClass =
						  classForName("org.jabberstudio.jso.x.core.PrivacyQuery")));

		    } else {
			_privacy = PrivacyHandler.buildQuery(migratedXml, session);
		    }
		}
	    } catch (Exception e) {
		Log.printStackTrace (e);
	    }
	}
    }

    /**
     * Runs under the write lock so activation, which requires the lock, and the reload see one
     * privacy state; a non-empty default list is activated, otherwise latent listeners are
     * re-evaluated with the session's current list.
     */
    private void loadPrivacy(StreamEndPoint session) {
	try {
	    privacyLock.getWriteLock();
	    if (_privacy == null) {
		initPrivacy(session);
	    }
	    if (_privacy != null) {
		String defaultList = _privacy.getDefault();
		if ((defaultList != null) && (defaultList.length() > 0)) {
		    activatePrivacyList(defaultList, session);
		    return;
		}
	    }
	    reloadLatentListeners(session);
	} finally {
	    // finally also covers the early return after activation, so the lock is released and the
	    // cache offered for offloading on every path.
	    offloadPrivacy();
	    privacyLock.releaseWriteLock();
	}
    }

    /**
     * Returns a detached copy so the caller can keep reading it after the read lock is released.
     */
    protected StreamElement getRosterCopy(StreamEndPoint session) throws Exception {
	StreamElement seq = getRoster(session, false);
	seq = (StreamElement)seq.copy();
	releaseRoster();
	return seq;
    }

    protected StreamElement getRoster(StreamEndPoint session, boolean writeLock) throws Exception {
	// A reader that finds no roster has it loaded by a writer first, which keeps its lock through
	// a migration: no reader can then hold the lock and wait for this object while a migration
	// holds this object and asks for the lock.
	if (!writeLock && _roster == null) {
	    getRoster(session, true);
	    rosterLock.releaseWriteLock();
	}
	// The lock is taken before the monitor below and returned still held; callers give it back
	// with releaseRoster, or with saveRoster after a write lock.
	if (writeLock) {
	    rosterLock.getWriteLock();
	} else {
	    rosterLock.getReadLock();
	}
	try {
	    synchronized(this) {
		// Only the first holder loads; storage is tried first and, when it has nothing, old
		// properties are migrated or an empty roster is created.
		if (_roster == null) {
		    _roster = UserSettings.getRoster(this, session);
		    if (_roster != null) {
			// index the items, dropping duplicates
			indexRoster();
		    } else {
			String p = us.getPrivateSettings(this, "private_old_user_props");
			// When old properties exist, a reader's lock is dropped for the migration and taken
			// again afterwards (a writer keeps its lock, which the migration takes again). The
			// lock count then matches what the caller will release.
			if (p != null && !writeLock) {
			    if (writeLock) {
				rosterLock.releaseWriteLock();
			    } else {
				rosterLock.releaseReadLock();
			    }
			}
			// When the migration map has a private_roster entry, that XML becomes the roster;
			// otherwise an empty roster is created. The conference and news rosters are migrated
			// as well.
			Map m = MigrateRoster.migratePropertiesRoster(session, this, p, us);
			if (m != null) {
			    Object o = m.get("private_roster");
			    if (o != null) {
				_roster = RosterHandler.buildRosterQuery(o.toString(), session);
			    } else {
				_roster = (RosterQuery) session.getDataFactory().createExtensionNode(
												     RosterHandler.QUERY_NSI, 
												     (null != rosterQueryClass) ?
												     rosterQueryClass :
												     (rosterQueryClass = classForName("org.jabberstudio.jso.x.core.RosterQuery")));
			    }
			    String confXml = us.getPrivateSettings(this, "private_storage");
			    MigrateRoster.migrateConferenceRoster(this, confXml, us);
			    String newsXml = us.getNewsRoster(this);
			    MigrateRoster.migrateNewsRoster(this, newsXml, us);
			} else {
			    _roster = (RosterQuery) session.getDataFactory().createExtensionNode(
												 RosterHandler.QUERY_NSI, 
												 (null != rosterQueryClass) ?
												 rosterQueryClass :
												 (rosterQueryClass = classForName("org.jabberstudio.jso.x.core.RosterQuery")));
			}
			if (p != null && !writeLock) {
			    if (writeLock) {
				rosterLock.getWriteLock();
			    } else {
				rosterLock.getReadLock();
			    }
			}
		    }
		}
	    }
	    if (Log.dbgon()) {
		Log.debug("User["+getUID()+
			  "] get roster hashcode="+_roster.hashCode()+" exclusive="+writeLock+" ref="+rosterLock.getRefCount());
	    }
	    return _roster;
	} catch (Exception e) {
	    // On any failure the lock taken above is released before rethrowing, so a caller that
	    // catches the exception must not release it again.
	    if (writeLock) {
		rosterLock.releaseWriteLock();
	    } else {
		rosterLock.releaseReadLock();
	    }
	    throw e;
	}
    }

    /**
     * Builds the jid-to-item index from the loaded roster, keeping the first item for each jid and
     * removing later duplicates: items a@x, b@x, a@x leave two items, with the index pointing to
     * the first a@x. Removal waits until the loop ends so the list being iterated is not changed.
     * Items without a jid attribute stay in the roster but are not indexed.
     */
    private void indexRoster() {
	List removeList = null;
	for (Iterator iter = _roster.listElements("item").iterator(); iter.hasNext();) {
	    StreamElement item = (StreamElement)iter.next();
	    String id = item.getAttributeValue("jid");
	    if (id != null) {
		if (_rosterIndex.get(id) != null) {
		    // Duplicate amongst conversion. Add to remove list
		    if (removeList == null) {
			removeList = new LinkedList();
		    }
		    removeList.add(item);
		} else {
		    _rosterIndex.put(id, item);
		}
	    }
	}
	if (removeList != null) {
	    // We had duplicates and have found some
	    for (Iterator removeIter = removeList.iterator(); removeIter.hasNext();) {
		_roster.remove((StreamElement)removeIter.next());
	    }
	}
    }

    /**
     * Any roster lock, read or write, must be held; returns null for a jid not in the index.
     */
    protected StreamElement getRosterItem(String id) {
	rosterLock.assertLocked();
	return (StreamElement)_rosterIndex.get(id);
    }

    /**
     * Needs the write lock; removes the item from both index and roster, and does nothing for an
     * unknown id.
     */
    protected void removeRosterItem(String id) {
	rosterLock.assertWriteLocked();
	StreamElement item = (StreamElement)_rosterIndex.remove(id);
	if (item != null) {
	    _roster.remove(item);
	}
    }

     /**
      * Needs the write lock; creates an empty roster from the global data factory if none is
      * loaded, then appends the item and indexes it under id, replacing any earlier index entry
      * for that id.
      */
     protected void addRosterItem(String id, StreamElement item) {
	rosterLock.assertWriteLocked();
	if (_roster == null) {
	    _roster = (RosterQuery) NMS.getDataFactory().createExtensionNode(
									     RosterHandler.QUERY_NSI, 
									     (rosterQueryClass != null) ?
									     rosterQueryClass :
									     (rosterQueryClass = classForName("org.jabberstudio.jso.x.core.RosterQuery")));
	}
	_roster.add(item);
	_rosterIndex.put(id, item);
    }

    /**
     * The JID overloads key the index by the JID's string form, matching the jid attribute strings
     * used by indexRoster.
     */
    protected StreamElement getRosterItem(JID jid) {
	return (StreamElement)_rosterIndex.get(jid.toString());
    }

    protected void removeRosterItem(JID jid) {
	removeRosterItem(jid.toString());
    }

    protected void addRosterItem(JID jid, StreamElement item) {
	addRosterItem(jid.toString(), item);
    }

    /**
     * Expects the write lock from getRoster(session, true) and always releases it; with no roster
     * loaded only the lock is released. A failed save clears the roster and index so the next
     * getRoster reloads from storage, then rethrows; a successful one may offload the cache.
     */
    protected void saveRoster() throws Exception {
	if (_roster == null) {
	    rosterLock.releaseWriteLock();
	    return;
	}

	String xml = _roster.toString();
	try {
	    UserSettings.saveRoster(this, xml);
	} catch (Exception e) {
	    _roster = null;
	    _rosterIndex.clear();
	    throw e;
	} finally {
	    rosterLock.releaseWriteLock();
	}
	if (Log.dbgon()) {
	    Log.debug("User["+getUID()+
		      "] saved roster hashcode="+_roster.hashCode());
	}
	offloadRoster();
    }

    /**
     * Unlike offloadPrivacy, this drops the roster only when no lock holder remains at all, so it
     * is called after the lock is released.
     */
    private void offloadRoster() {
	if (!hasHostedSession()) {
	    synchronized(this) {
		if (rosterLock.getRefCount() == 0) {
		    _roster = null;
		    _rosterIndex.clear();
		    if (Log.dbgon()) {
			Log.debug("User["+getUID()+
				  "] offloading roster");
		    }
		}
	    }
	}
    }

    /**
     * Releases whichever lock getRoster took, then drops the cache if that was the last holder and
     * the user has no hosted session.
     */
    protected void releaseRoster() {
	if (Log.dbgon()) {
	    Log.debug("User["+getUID()+
		      "] released roster: ref="+rosterLock.getRefCount());
	}
	rosterLock.release();
	offloadRoster();
    }

    /**
     * Reports the user as an account of type registered named by its display name, plus a pubsub
     * pep identity; returning null signals no error.
     */
    public PacketError fillInfo(org.jabberstudio.jso.Packet packet, org.jabberstudio.jso.x.disco.DiscoInfoQuery query, org.jabberstudio.jso.JID requestor, String node, StreamEndPoint ep) {
        query.addIdentity(getCategory(),
                getType(),
                getName());
        
        query.addIdentity("pubsub", "pep", null);
        return null;
    }

    /**
     * Collects PEP node names from all of the user's sessions into a set, so a node published by
     * two sessions is listed once, and reports each as an item of the user's JID.
     */
    public PacketError fillItems(org.jabberstudio.jso.Packet packet, org.jabberstudio.jso.x.disco.DiscoItemsQuery query, org.jabberstudio.jso.JID requestor, String node, StreamEndPoint ep) {
        HashSet nodes = new HashSet();
        Iterator iter = sessionsIterator();
        while(iter.hasNext()) {
            StreamEndPoint s = (StreamEndPoint)iter.next();
            s.addPEPNodes(ep, nodes);
        }
        Iterator niter = nodes.iterator();
        while(niter.hasNext()) {
            query.addItem(getJID(), (String)niter.next());
        }
        return null;
    }
  
    public PacketError updateItems(org.jabberstudio.jso.Packet packet, org.jabberstudio.jso.x.disco.DiscoItemsQuery query, org.jabberstudio.jso.JID requestor, StreamEndPoint session) {
        return null;
    }
     
    public String getName() {
        return getDisplayName();
    }
    
    public String getCategory() {
        return "account";
    }
    
    public String getType() {
        return "registered";
    }

    public String[] getNamespaces() {
        return null;
    }
    
    
    
    public PacketError fillAgentInfo(StreamElement query, StreamEndPoint session) {
        return null;
    }
    
  
    
    public PacketError fillBrowseInfo(org.jabberstudio.jso.JID from, org.jabberstudio.jso.StreamElement query, StreamEndPoint session) {
        return null;
    }

    /**
     * Answers false whatever the session, querier or namespace.
     */
    public boolean discoverableBy(StreamEndPoint ses, org.jabberstudio.jso.JID querier, String nsAttr) {
        return false;
    }

    /**
     * Writes one header line and then one indented name = value line per attribute.
     */
    void print(PrintStream out) {
	out.println("Local User -- " + getDisplayName() + " <" + getJID() + ">");
	Iterator i = getAttributes().entrySet().iterator();
	while (i.hasNext()) {
	    Map.Entry entry = (Map.Entry) i.next();
	    out.println("   " + entry.getKey() + " = " + entry.getValue());
	}
    }



    /**
     * Drops each cached piece of per-user state after the principal changes, so the next access
     * reloads properties, privacy and roster from storage. Privacy and roster are cleared while
     * holding their write locks, so no reader is using them at that moment.
     */
    public void updateUser(CollaborationPrincipal p){
	super.updateUser(p);
	sunmsgrElement = null;
	privateProperties.clear();

	privacyLock.getWriteLock();
	_privacy = null;
	privacyLock.release();

	rosterLock.getWriteLock();
	_roster = null;
	_rosterIndex.clear();
	rosterLock.release();
    }
    /**
     * Resolved lazily through classForName and shared by all instances; passed to the data factory
     * so created nodes have the expected type.
     */
    static Class messageClass;
	
    static Class privacyQueryClass;

    static Class rosterQueryClass;

    /**
     * Resolves the node classes cached in the static fields above; a missing class is rethrown as
     * NoClassDefFoundError with the ClassNotFoundException attached as cause.
     */
    static Class classForName(String className) {
	try {
	    return (Class.forName(className));
	} catch (ClassNotFoundException e) {
	    NoClassDefFoundError error = new NoClassDefFoundError();
	    error.initCause(e);
	    throw (error);
	}
    }
}
