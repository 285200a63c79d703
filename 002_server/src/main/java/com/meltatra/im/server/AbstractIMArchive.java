/*
 * Archives instant-messaging traffic (one-to-one alerts, news, polls, and chat and conference
 * rooms) into ArchiveData records that subclasses supply, store and submit. Provider callbacks
 * look up or create a record through getArchiveData. They add HTML with %token% markers plus a
 * plain-text index, fill access lists from room ACLs, then call backup. open must run first: it
 * loads the static settings and starts a daemon timer that calls submit every SUBMIT_TIMER ms, and
 * close submits once more and stops it. Chat records are split into new ones through
 * createNextArchiveData when participants change after data was written, or after a quiet period.
 */
package com.meltatra.im.server;

import com.sun.im.provider.AccessControlItem;
import com.sun.im.provider.AccessControlList;
import com.sun.im.provider.ArchiveProvider;
import com.sun.im.provider.ConfigReader;
import com.sun.im.provider.NewsArchiveProvider;
import com.sun.im.provider.PollArchiveProvider;
import com.sun.im.provider.RealmException;
import com.sun.im.provider.ServerConference;
import com.sun.im.provider.ServerUtility;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Poll;
import com.sun.im.service.ReadOnlyMessage;
import com.sun.im.service.ReadOnlyMessagePart;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import org.netbeans.lib.collab.util.HtmlUtility;
import org.netbeans.lib.collab.util.StringUtility;

public abstract class AbstractIMArchive
extends ArchiveProvider
implements PollArchiveProvider, NewsArchiveProvider {
	/**
	 * Set only by readConfig, so open must run before any handler formats a timestamp; shared
	 * across threads and locked through format.
	 */
	private SimpleDateFormat _dateFormat;
	/**
	 * Produces the bracketed year/month/day prefix that starts every record title.
	 */
	private SimpleDateFormat _dayFormat = new SimpleDateFormat("[yyyy/MM/dd]");
	/**
	 * Put after each recipient name, and the last one is cut off again after the loop.
	 */
	private static final String NAME_SEPARATOR = ", ";
	private static final String PROVIDER_KEY = "impsarch";
	/**
	 * Event codes dispatched by the switch in writeConferenceEvent; they only need to be distinct.
	 */
	private static final int JOIN = 1;
	private static final int CLOSE = 2;
	private static final int LEFT = 3;
	private static final int OPEN = 4;
	private static final int MESSAGE = 5;
	private static final int LOGIN = 6;
	private static final int LOGOUT = 7;
	/**
	 * Filled from iim_arch.readacl.admin; newPoll only checks whether it is empty.
	 */
	protected String ADMIN_DN_LIST;
	/**
	 * Fallback for every per-category name that readConfig reads when its own key is absent.
	 */
	public static String CATEGORYNAME = "";
	public static String ALERT_CATEGORYNAME;
	public static String CHAT_CATEGORYNAME;
	public static String CONFERENCE_CATEGORYNAME;
	public static String POLL_CATEGORYNAME;
	public static String NEWS_CATEGORYNAME;
	/**
	 * Milliseconds once readConfig has run; also the period of the submit timer.
	 */
	private static long SUBMIT_TIMER;
	public static long QUIET_TIME;
	public static long MAX_WAIT_TIME;
	/**
	 * All five switches start true and stay true unless iim_arch.categories is set, which turns
	 * them off and back on one by one.
	 */
	public static boolean ARCHIVE_ALERT = true;
	public static boolean ARCHIVE_CHAT = true;
	public static boolean ARCHIVE_CONFERENCE = true;
	public static boolean ARCHIVE_POLL = true;
	public static boolean ARCHIVE_NEWS = true;
	/**
	 * When true, handlers add no user uids to access lists and do not split chat records on join
	 * or leave.
	 */
	public static boolean ADMIN_ONLY;
	/**
	 * Starts true, but readConfig replaces it with a config default of false.
	 */
	public static boolean IGNORE_EXPLICIT_DENY = true;
	protected boolean ARCHIVE_HTML = true;
	private static String MACRO_UID = "{uid}";
	private static String MACRO_USERNAME = "{username}";
	private static String MACRO_TIMESTAMP = "{timestamp}";
	private static String MACRO_MESSAGE = "{message}";
	/**
	 * Line layout used by writeMessage when HTML archiving is off; each macro is replaced by its
	 * value, e.g. "jdoe 12:00:01 : hello".
	 */
	public static String ARCHIVE_FORMAT = MACRO_USERNAME + " " + MACRO_TIMESTAMP + " : " + MACRO_MESSAGE;
	/**
	 * Put before the epoch millis inside the %{0}...{0}date% marker.
	 */
	private static final String TIMESTAMP = "TIMESTAMP-";
	public static String MSGTYPE_HTML = "text/html";
	/**
	 * The attribute calls below spell these keys as literals, so a renamed key has to be changed
	 * there as well.
	 */
	private static final String DENY_ACCESS = "deny_access";
	private static final String RENEW_ACCESS = "renew_access";
	private static final String SUBJECT = "subject";
	public static final String LAST_MODIFIED = "last_modified";
	public static final String HAS_DATA_SINCE_LAST_EVENT = "has_data_since_last_event";

	/**
	 * Parse errors in the boolean keys are logged and leave the current value. A bad number in the
	 * time keys throws NumberFormatException out of open.
	 */
	private void readConfig() {
		ConfigReader cr = ServerUtility.getInstance().getConfigReader();
		this.ADMIN_DN_LIST = cr.getConfigValue("iim_arch.readacl.admin", "");
		try {
			ADMIN_ONLY = StringUtility.getBoolean(cr.getConfigValue("iim_arch.readacl.adminonly", "false"));
		} catch (IllegalArgumentException e) {
			Log.error("[AbstractIMArchive] iim_arch.readacl.adminonly contains invalid value");
		}
		try {
			IGNORE_EXPLICIT_DENY = StringUtility.getBoolean(cr.getConfigValue("iim_arch.ignoreexplicitdeny", "false"));
		} catch (IllegalArgumentException e) {
			Log.error("[AbstractIMArchive] iim_arch.ignoreexplicitdeny contains invalid value");
		}

		String categories = cr.getConfigValue("iim_arch.categories", "");
		if (!categories.equals("")) {
			ARCHIVE_ALERT = false;
			ARCHIVE_CHAT = false;
			ARCHIVE_POLL = false;
			ARCHIVE_CONFERENCE = false;
			ARCHIVE_NEWS = false;
			// Tokens are compared as they stand, without trimming, so "chat, poll" leaves " poll"
			// unmatched and logs an error.
			StringTokenizer st = new StringTokenizer(categories, ",");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				if (token.equalsIgnoreCase("alert")) {
					ARCHIVE_ALERT = true;
				} else if (token.equalsIgnoreCase("chat")) {
					ARCHIVE_CHAT = true;
				} else if (token.equalsIgnoreCase("conference")) {
					ARCHIVE_CONFERENCE = true;
				} else if (token.equalsIgnoreCase("news")) {
					ARCHIVE_NEWS = true;
				} else if (token.equalsIgnoreCase("poll")) {
					ARCHIVE_POLL = true;
				} else {
					Log.error("[AbstractIMArchive] iim_arch.categories contains invalid value");
				}
			}
		}

		// Each category key falls back to iim_arch.categoryname, which itself defaults to the
		// empty string.
		CATEGORYNAME = cr.getConfigValue("iim_arch.categoryname", "");
		ALERT_CATEGORYNAME = cr.getConfigValue("iim_arch.alert.categoryname", CATEGORYNAME);
		CHAT_CATEGORYNAME = cr.getConfigValue("iim_arch.chat.categoryname", CATEGORYNAME);
		CONFERENCE_CATEGORYNAME = cr.getConfigValue("iim_arch.conference.categoryname", CATEGORYNAME);
		POLL_CATEGORYNAME = cr.getConfigValue("iim_arch.poll.categoryname", CATEGORYNAME);
		NEWS_CATEGORYNAME = cr.getConfigValue("iim_arch.news.categoryname", CATEGORYNAME);

		// Both values are minutes converted to milliseconds: the default 10 gives 600000.
		QUIET_TIME = Long.parseLong(cr.getConfigValue("iim_arch.conference.quiettime", "10")) * 60L * 1000L;
		MAX_WAIT_TIME = Long.parseLong(cr.getConfigValue("iim_arch.poll.maxwaittime", "10")) * 60L * 1000L;
		// Seconds to milliseconds: the default 120 gives 120000.
		SUBMIT_TIMER = Long.parseLong(cr.getConfigValue("iim_arch.submit_timer", "120")) * 1000L;
		// Example: maxwaittime 1 gives 60000, which is below 120000, so it is reset to 121000.
		if (MAX_WAIT_TIME < SUBMIT_TIMER) {
			Log.notice("[AbstractIMArchive] iim_arch.poll.maxwaittime should be greater  than (iim_arch.submit_timer. Resetting the value to " + (SUBMIT_TIMER / 1000L + 1L) + " sec.");
			MAX_WAIT_TIME = SUBMIT_TIMER + 1000L;
		}
		try {
			this.ARCHIVE_HTML = StringUtility.getBoolean(cr.getConfigValue("iim_arch.archivehtml", "true"));
		} catch (IllegalArgumentException e) {
			Log.error("[AbstractIMArchive] iim_arch.archivehtml contains invalid value");
		}

		// SimpleDateFormat throws IllegalArgumentException on a bad pattern; the catch then falls
		// back to HH:mm:ss.
		String format = cr.getConfigValue("iim_arch.dateformat", "HH:mm:ss");
		try {
			this._dateFormat = new SimpleDateFormat(format);
		} catch (Exception e) {
			this._dateFormat = new SimpleDateFormat("HH:mm:ss");
		}
	}

	/**
	 * Providers are called from many session threads, and SimpleDateFormat is not thread-safe.
	 */
	private static String format(SimpleDateFormat format, Date date) {
		// Locking the formatter instance serializes every caller that passes the same one.
		synchronized (format) {
			return format.format(date);
		}
	}

	/**
	 * Strips the resource part, then asks the realm for the principal. Returns the stripped uid
	 * when no principal is found or the realm throws.
	 */
	public String getDisplayName(String uid) {
		try {
			uid = StringUtility.removeResource(uid);
			CollaborationPrincipal u = ServerUtility.getInstance().getRealm().getPrincipal((CollaborationPrincipal) null, uid);
			if (u == null)
				return uid;
			return u.getDisplayName();
		} catch (RealmException e) {
			Log.printStackTrace(e);
		}
		return uid;
	}

	/**
	 * Any conversion failure is logged and the input comes back unchanged.
	 */
	private String removeHTML(String str) {
		try {
			return NMS.convertHTMLtoText(str);
		} catch (Exception e) {
			Log.error(e.toString());
		}
		return str;
	}

	/**
	 * Doubling each % keeps user text apart from the %token% markers that this class writes; null
	 * passes through.
	 */
	private String addEscapeChar(String str) {
		if (str == null)
			return null;
		return StringUtility.replaceString("%", "%%", str);
	}

	/**
	 * With create false this may return null; callers then either stop or call again with create
	 * true.
	 */
	public abstract ArchiveData getArchiveData(String id, int type, boolean create);

	/**
	 * Reads the ACL of the room at address. If the default access is not 1, any item with access 1
	 * is either just logged (IGNORE_EXPLICIT_DENY) or sets deny_access, which makes writeMessage
	 * skip the record. If the default is 1, each item with other access adds its uid to the access
	 * list once. Missing rooms or ACLs do nothing, and exceptions are logged.
	 */
	private void setReadacl(String address, ArchiveData ad) {
		try {
			ServerConference sc = ServerUtility.getInstance().getConferenceManager().getServerConference(address);
			if (sc == null)
				return;
			AccessControlList acl = sc.getAccessControlList();
			if (acl == null)
				return;
			int def = acl.getDefaultAccess();
			if (def != 1) {
				Enumeration e = acl.getAccessControlItems();
				while (e.hasMoreElements()) {
					AccessControlItem item = (AccessControlItem)e.nextElement();
					if (item.access == 1)
						if (IGNORE_EXPLICIT_DENY) {
							Log.warning("[AbstractIMArchive] An RD with explicit deny access to " + item.subjectDistinguishedName + " has been added");
						} else {
							Log.warning("[AbstractIMArchive] Messages to room " + address + " will not be added");
							ad.setAttribute("deny_access", new Object());
						}
				}
			} else {
				Enumeration e = acl.getAccessControlItems();
				while (e.hasMoreElements()) {
					AccessControlItem item = (AccessControlItem)e.nextElement();
					if (item.access != 1)
						if (!ad.getAccessList().contains(item.subjectUID)) {
							ad.getAccessList().add(item.subjectUID);
							if (Log.dbgon())
								Log.debug("[AbstractIMArchive] Adding " + item.subjectUID + " to accesslist list for " + address);
						}
				}
			}
		} catch (Exception e) {
			Log.error("[AbstractIMArchive] " + e.toString());
		}
	}

	/**
	 * A null access list makes submitMessage take readers from the originator, the recipients and
	 * the room ACLs.
	 */
	private void submitMessage(ReadOnlyMessage message, ArchiveData ad) {
		submitMessage(message, ad, null);
	}

	/**
	 * Builds the title "[day] subject [sender]" and an HTML block of from, to, subject and date
	 * markers followed by the body, and indexes names, subject and body as plain text. Unless
	 * ADMIN_ONLY is set, ALERT records get readers from accessList when it is given, otherwise
	 * from the originator and recipients. Other types call setReadacl for each recipient.
	 */
	private void submitMessage(ReadOnlyMessage message, ArchiveData ad, List accessList) {
		String subject = message.getHeader("subject");
		Date date = new Date();

		ad.getTitle().append(format(this._dayFormat, date));
		if (subject != null) {
			ad.getTitle().append(" ");
			ad.getTitle().append(message.getHeader("subject"));
		}
		ad.getTitle().append(" [");
		ad.getTitle().append(getDisplayName(message.getOriginator()));
		ad.getTitle().append("]");

		// The sender's name is wrapped as %{0}name{0}from%.
		StringBuffer ret = new StringBuffer("%{0}");
		ret.append(HtmlUtility.escape(addEscapeChar(getDisplayName(message.getOriginator()))));
		addNonHTMLText(ad, getDisplayName(message.getOriginator()));
		ret.append("{0}from%");
		ret.append("<br>");

		if ((!ADMIN_ONLY) && 
				(ad.getType() == ArchiveData.ALERT) && 
				(accessList == null)) {
			ad.getAccessList().add(message.getOriginator());
		}
		try
		{
			if ((accessList == null) && (!ADMIN_ONLY)) {
				if (ad.getType() == ArchiveData.ALERT) {
					ad.getAccessList().add(message.getOriginator());
				}
			}
			// getRecipients can throw CollaborationException, which the catch below logs, leaving
			// the record unwritten.
			String[] to = message.getRecipients();
			ret.append("%{0}");
			for (int i = 0; i < to.length; i++) {
				ret.append(HtmlUtility.escape(addEscapeChar(getDisplayName(to[i])))); 
				addNonHTMLText(ad, getDisplayName(to[i]));

				if (accessList == null) {
					if (!ADMIN_ONLY) {
						if (ad.getType() == ArchiveData.ALERT) {
							ad.getAccessList().add(to[i]);
						} else {
							setReadacl(to[i], ad);
						}
					}
				}
				ret.append(addEscapeChar(NAME_SEPARATOR));
			}
			if ((accessList != null) && 
					(!ADMIN_ONLY))
			{
				if (ad.getType() == ArchiveData.ALERT) {
					Iterator i = accessList.iterator();
					while (i.hasNext()) {
						ad.getAccessList().add((String)i.next());
					}
				}
			}

			// drop the separator after the last recipient
			int nsLength = addEscapeChar(NAME_SEPARATOR).length();
			ret.delete(ret.length() - nsLength, ret.length());

			ret.append("{0}to%");
			ret.append("<br>");
			ret.append("%subject%");
			if (subject != null) {
				ret.append(HtmlUtility.escape(addEscapeChar(subject)));
				addNonHTMLText(ad, subject);
			}
			ret.append("<br>");
			// Produces e.g. %{0}TIMESTAMP-1700000000000{0}date%, carrying the raw epoch millis.
			ret.append("%{0}");
			ret.append(TIMESTAMP);
			ret.append(date.getTime());
			ret.append("{0}date%");
			ret.append("<br>");
			// getHTMLContent has already doubled % in the body.
			ret.append(getHTMLContent(message));

			addNonHTMLText(ad, getNonHTMLContent(message));

			addHTMLText(ad, ret.toString());
			// Alerts and news hold one message each, so the record is finished at once.
			ad.setDirty(true);
			ad.setFinished(true);
			backup(ad);
		} catch (Exception e) {
			Log.warning("[AbstractIMArchive] Failed to archive message " + e);
			Log.printStackTrace(e);
		}
	}

	/**
	 * Adds one room message to its record. Records marked deny_access are skipped. The record
	 * rolls over to a new one when renew_access is set, or when more than QUIET_TIME has passed
	 * since the last write and data exists since the last event. Example: QUIET_TIME 600000 and a
	 * last write 700000 ms ago gives a new record.
	 */
	private void writeMessage(ReadOnlyMessage message, ArchiveData ad) {
		try {
			String originator = message.getOriginator();
			Object data = ad.getAttribute("deny_access");
			if (data != null) {
				return;
			}
			// A missing last_modified counts as now, so the first message can never trigger the
			// quiet-time rollover.
			long lastModified = 0L;
			data = (Long)ad.getAttribute("last_modified");
			if (data != null)
				lastModified = ((Long)data).longValue();
			else {
				lastModified = System.currentTimeMillis();
			}
			if ((ad.getAttribute("renew_access") != null) || 
					((System.currentTimeMillis() - lastModified > QUIET_TIME) && 
							(ad.getAttribute("has_data_since_last_event") != null))) {
				// Fixing the type first lets the next record follow the room's current
				// persistence.
				recheckType(ad);

				// All writes from here on go to the returned record, not the old one.
				ad = createNextArchiveData(ad);

				setReadacl(ad.getID(), ad);

				if (!ad.getParticipantList().contains(originator)) {
					Log.info("[AbstractIMArchive] Adding user " + originator + " to the participants list");
					ad.getParticipantList().add(originator);
				}
				Log.info("[AbstractIMArchive] A new RD created for conference " + ad.getID());
			}
			Date date = new Date();

			String displayName = getDisplayName(originator);
			String nonHTMLData = getNonHTMLContent(message);
			// HTML line: a timestamp span with the name and time, then the body; CHAT and
			// CONFERENCE lines end with a break.
			if (this.ARCHIVE_HTML) {
				StringBuffer ret = new StringBuffer("");
				ret.append("<span class=eventTimestamp>");
				ret.append(HtmlUtility.escape(addEscapeChar(displayName)));
				addNonHTMLText(ad, displayName);
				ret.append(" ");
				ret.append(format(this._dateFormat, date));
				ret.append("</span>");
				ret.append(getHTMLContent(message));
				addNonHTMLText(ad, nonHTMLData);
				if ((ad.getType() == ArchiveData.CHAT) || 
						(ad.getType() == ArchiveData.CONFERENCE)) {
					ret.append("<br>");
				}

				addHTMLText(ad, ret.toString());
			} else {
				String ret = StringUtility.substitute(ARCHIVE_FORMAT, MACRO_UID, originator);
				ret = StringUtility.substitute(ret, MACRO_USERNAME, displayName);
				ret = StringUtility.substitute(ret, MACRO_TIMESTAMP, format(this._dateFormat, date));
				ret = StringUtility.substitute(ret, MACRO_MESSAGE, nonHTMLData.trim());
				ad.getText().append(ret);
				ad.getText().append("\n");
			}
			// Chat subjects collect message text until they reach 50 characters. The message that
			// crosses 50 is appended whole: 45 characters plus a 20-character message gives 66,
			// and nothing more is added after that.
			if (ad.getType() == ArchiveData.CHAT) {
				StringBuffer subject = (StringBuffer)ad.getAttribute("subject");
				if (subject == null) {
					subject = new StringBuffer();
				}
				if (subject.length() < 50) {
					subject.append(nonHTMLData);
					subject.append(' ');
					ad.setAttribute("subject", subject);
				}
			}
			// These two attributes are what the rollover test above reads on the next message.
			ad.setAttribute("has_data_since_last_event", new Object());
			ad.setDirty(true);
			ad.setAttribute("last_modified", new Long(System.currentTimeMillis()));
			backup(ad);
		} catch (Exception e) {
			Log.warning("[AbstractIMArchive] Failed to archive message " + e);
			Log.printStackTrace(e);
		}
	}

	/**
	 * Records a room event and keeps participants, the active count, the title and record splits
	 * up to date. With dummyEvent true, no HTML line is written but the counts and lists still
	 * change.
	 */
	private void writeConferenceEvent(String conferenceAddress, int type, String uid, boolean dummyEvent)
	{
		// Makes sure a record exists, then upgrades a CHAT record to CONFERENCE once the room is
		// persistent; this method never downgrades.
		int confType = getType(conferenceAddress);
		ArchiveData ad = getArchiveData(conferenceAddress, confType, false);
		if (ad == null) {
			ad = getArchiveData(conferenceAddress, confType, true);
		}
		int adType = ad.getType();
		if ((adType == ArchiveData.CHAT) && (confType == ArchiveData.CONFERENCE)) {
			ad.setType(ArchiveData.CONFERENCE);
			ad.setCategory(CONFERENCE_CATEGORYNAME);
		}

		Date date = new Date();

		// Worked on as a local value and stored back after the switch.
		int numParticipants = ad.getActiveParticipantCount();
		try {
			StringBuffer ret = null;
			boolean htmlAdded = false;
			String displayName = getDisplayName(uid);
			// ret is built only for a real uid with HTML on; each case closes the %{0}name{0}...%
			// marker with its event word.
			if ((uid != null) && (this.ARCHIVE_HTML) && (!dummyEvent)) {
				ret = new StringBuffer();

				ret.append("<span class=eventTimestamp>");
				ret.append(format(this._dateFormat, date));
				ret.append("</span>");
				ret.append("%{0}");
				ret.append(HtmlUtility.escape(addEscapeChar(displayName)));
				addNonHTMLText(ad, displayName);
				ret.append("{0}");
			}
			switch (type) {
			case JOIN:
				if ((this.ARCHIVE_HTML) && (!dummyEvent)) {
					ret.append("has_joined_the_room%");
				}
				synchronized (ad) {
					if (ad.getType() == ArchiveData.CHAT) {
						// With fewer than 2 people before this join, the flag is cleared so the
						// opening exchange stays in one record. With 2 or more and data written
						// since, a third joiner starts a new record and the join line goes into
						// it.
						if (numParticipants < 2)
						{
							ad.setAttribute("has_data_since_last_event", null);
						}
						else if ((!ADMIN_ONLY) && 
								(ad.getAttribute("has_data_since_last_event") != null))
						{
							ad = createNextArchiveData(ad);
							setReadacl(conferenceAddress, ad);
							if ((this.ARCHIVE_HTML) && (!dummyEvent)) {
								ad.getHTML().append(ret.toString());
								ad.getHTML().append("<br>");
								htmlAdded = true;
							}
						}
					}

				}

				// Counted even when no split happened.
				numParticipants++;

				Log.info("[AbstractIMArchive] Adding user " + uid + " to the participant list.");
				ad.getParticipantList().add(uid);
				break;
			case CLOSE:
				// With chat archiving off, a close only finishes the record.
				if ((!ARCHIVE_CHAT) && (ad.getType() == ArchiveData.CHAT)) {
					ad.setFinished(true);
					return;
				}
				if ((this.ARCHIVE_HTML) && (!dummyEvent)) {
					ret.append("has_closed_the_room%");
				}
				break;
			case LEFT:
				if ((this.ARCHIVE_HTML) && (!dummyEvent)) {
					ret.append("has_left_the_room%");
				}
				// Example: the only participant leaves, the count drops to 0, and the split below
				// is skipped.
				if (--numParticipants <= 0) break;
				synchronized (ad) {
					if ((!ADMIN_ONLY) && 
							(ad.getType() == ArchiveData.CHAT))
					{
						// The leave line goes into the old record before the split, and the leaver
						// is removed from the new record's participants.
						if (ad.getAttribute("has_data_since_last_event") != null)
						{
							if ((this.ARCHIVE_HTML) && (!dummyEvent)) {
								ad.getHTML().append(ret.toString());
								ad.getHTML().append("<br>");
								htmlAdded = true;
							}

							ad = createNextArchiveData(ad);

							ad.getParticipantList().remove(uid);
							setReadacl(conferenceAddress, ad);
						}

					}

				}

				// With conference archiving off, an empty room just finishes its record.
				if ((!ARCHIVE_CONFERENCE) && (ad.getType() == ArchiveData.CONFERENCE) && (numParticipants == 0)) {
					ad.setFinished(true);
					return;
				}

				break;
			case OPEN:
				if ((this.ARCHIVE_HTML) && (!dummyEvent)) {
					ret.append("has_opened_the_room%");
				}
				break;
			case MESSAGE:
				break;
			case LOGIN:
				if ((this.ARCHIVE_HTML) && (!dummyEvent)) {
					ret.append("has_logged_in%");
				}
				break;
			case LOGOUT:
				if ((this.ARCHIVE_HTML) && (!dummyEvent)) {
					ret.append("has_logged_out%");
				}
				break;
			default:
				if ((this.ARCHIVE_HTML) && (!dummyEvent)) {
					ret.append("unknown%");
				}
				break;
			}

			// Stored before the category checks, so counts stay right even for categories that are
			// not archived.
			ad.setActiveParticipantCount(numParticipants);
			if ((!ARCHIVE_CHAT) && (ad.getType() == ArchiveData.CHAT)) {
				return;
			}

			if ((!ARCHIVE_CONFERENCE) && (ad.getType() == ArchiveData.CONFERENCE)) {
				return;
			}

			// The title collects display names by substring search, so a name that is part of
			// another name already present is not added again.
			if (ad.getTitle().toString().indexOf(displayName) < 0) {
				if (ad.getTitle().length() > 0) {
					ad.getTitle().append(", ");
					ad.getTitle().append(displayName);
				} else {
					ad.setTitle(new StringBuffer(format(this._dayFormat, date)));
					ad.getTitle().append(" ");
					ad.getTitle().append(displayName);
				}
			}
			// htmlAdded prevents writing the same line again after a split branch has already
			// written it.
			if ((this.ARCHIVE_HTML) && (!dummyEvent) && 
					(!htmlAdded)) {
				ad.getHTML().append(ret.toString());
				ad.getHTML().append("<br>");
			}

			ad.setDirty(true);
			// After a leave from a chat whose access list has more than 2 entries, renew_access
			// makes the next writeMessage start a new record.
			if ((!ADMIN_ONLY) && 
					(ad.getType() == ArchiveData.CHAT)) {
				if (type == LEFT) {
					if (ad.getAccessList().size() > 2) {
						ad.setAttribute("renew_access", new Object());
					}
				}
			}

			if (type == CLOSE) {
				ad.setFinished(true);
			}

			// An emptied conference moves on to a fresh record, so the next session is archived
			// separately.
			if ((type == LEFT) && (ad.getType() == ArchiveData.CONFERENCE) && 
					(numParticipants == 0)) {
				ad = createNextArchiveData(ad);

				setReadacl(conferenceAddress, ad);
			}
			backup(ad);
		} catch (Exception e) {
			Log.warning("[AbstractIMArchive] Failed to archive conference event " + e);
			Log.printStackTrace(e);
		}
	}

	/**
	 * Sets the type and category to match getType; any non-persistent room becomes CHAT.
	 */
	private void recheckType(ArchiveData ad) {
		int type = ad.getType();
		int confType = getType(ad.getID());
		if (confType == ArchiveData.CONFERENCE) {
			if (type != ArchiveData.CONFERENCE) {
				ad.setType(ArchiveData.CONFERENCE);
				ad.setCategory(CONFERENCE_CATEGORYNAME);
			}
		} else if (type != ArchiveData.CHAT) {
			ad.setType(ArchiveData.CHAT);
			ad.setCategory(CHAT_CATEGORYNAME);
		}
	}

	// persistent rooms are archived as conferences, everything else as chats
	private int getType(String id) {
		ServerConference sc = ServerUtility.getInstance().getConferenceManager().getServerConference(id);
		if ((sc != null) && ("1".equals(sc.getProperty("muc#roomconfig_persistentroom")))) {
			return ArchiveData.CONFERENCE;
		}

		return ArchiveData.CHAT;
	}

	/**
	 * Messages with no room address are one-to-one chats. Their id is built from both local parts
	 * in a fixed order, so either direction maps to the same record. Example: bob to alice gives
	 * "bob".compareTo("alice") > 0, so "bob-alice", and alice to bob yields the same.
	 */
	public void onConferenceMessage(String conferenceAddress, ReadOnlyMessage message)
	{
		String orig = message.getOriginator();
		String[] rcpt = null;

		try
		{
			rcpt = message.getRecipients();
		} catch (CollaborationException e) {
			Log.error("[AbstractIMArchive] Exception while retrieving recipient list");

			Log.printStackTrace(e);
		}

		if ((conferenceAddress == null) || ("".equals(conferenceAddress.trim()))) {
			String from = StringUtility.getLocalPartFromAddress(orig);
			String to = StringUtility.getLocalPartFromAddress(rcpt[0]);

			conferenceAddress = from.compareTo(to) > 0 ? from + "-" + to : to + "-" + from;
			if (Log.dbgon()) {
				Log.debug("[AbstractIMArchive] conference address is null so creating it" + conferenceAddress);
			}

		}

		// For a first message, dummy OPEN and JOIN events create the record and count the
		// participants without writing HTML lines.
		ArchiveData ad = getArchiveData(conferenceAddress, ArchiveData.CONFERENCE, false);
		if (ad == null) {
			writeConferenceEvent(conferenceAddress, OPEN, orig, true);
			writeConferenceEvent(conferenceAddress, JOIN, orig, true);
			if (rcpt != null) {
				writeConferenceEvent(conferenceAddress, JOIN, rcpt[0], true);
			}
			ad = getArchiveData(conferenceAddress, ArchiveData.CONFERENCE, false);
		}

		// Category switches are checked only after the record exists, so participant counts are
		// kept even when messages are not archived.
		if ((ad.getType() == ArchiveData.CHAT) && (!ARCHIVE_CHAT)) {
			return;
		}
		if ((ad.getType() == ArchiveData.CONFERENCE) && (!ARCHIVE_CONFERENCE)) {
			return;
		}
		writeMessage(message, ad);
	}

	public void onSetup(String conferenceAddress, String uid) {
		writeConferenceEvent(conferenceAddress, OPEN, uid, false);
	}

	private Timer timer;

	/**
	 * readConfig must come first because the timer period is SUBMIT_TIMER. The timer is a daemon
	 * and runs immediately, then repeats; catching exceptions keeps one failure from ending the
	 * Timer thread.
	 */
	public void open() throws Exception {
		readConfig();
		this.timer = new Timer(true);
		this.timer.schedule(new TimerTask() {
			public void run() {
				try {
					AbstractIMArchive.this.submit();
				} catch (Exception e) {
					Log.printStackTrace(e);
				}
			}
		}
		, 0L, SUBMIT_TIMER);
	}

	public void onLogin(String uid)
	{
	}

	public void onJoin(String conferenceAddress, String uid) {
		writeConferenceEvent(conferenceAddress, JOIN, uid, false);
	}

	/**
	 * One ALERT record per message id, always created.
	 */
	public void onMessage(ReadOnlyMessage message) {
		if (!ARCHIVE_ALERT)
			return;
		ArchiveData ad = getArchiveData(message.getMessageId(), ArchiveData.ALERT, true);
		if (ad == null) {
			return;
		}
		submitMessage(message, ad);
	}

	/**
	 * The given list replaces originator and recipients as the alert's readers.
	 */
	public void onMessage(List accessList, ReadOnlyMessage message) {
		if (!ARCHIVE_ALERT)
			return;
		ArchiveData ad = getArchiveData(message.getMessageId(), ArchiveData.ALERT, true);
		submitMessage(message, ad, accessList);
	}

	public void onLogout(String uid) {
	}

	public abstract void submit();

	/**
	 * A final submit flushes pending records before the timer stops.
	 */
	public void close()
	{
		submit();
		if (this.timer != null)
			this.timer.cancel();
	}

	/**
	 * A close for a room with no record is ignored.
	 */
	public void onClose(String conferenceAddress, String uid) {
		if (getArchiveData(conferenceAddress, ArchiveData.CONFERENCE, false) == null) {
			return;
		}
		writeConferenceEvent(conferenceAddress, CLOSE, uid, false);
	}

	public void onLeave(String conferenceAddress, String uid) {
		writeConferenceEvent(conferenceAddress, LEFT, uid, false);
	}

	public void onInvite(String conferenceAddress, ReadOnlyMessage message)
	{
	}

	/**
	 * One NEWS record per message id; readers come through the recipients' room ACLs.
	 */
	public void onNewsMessage(String addr, ReadOnlyMessage message) {
		if (!ARCHIVE_NEWS)
			return;
		ArchiveData ad = getArchiveData(message.getMessageId(), ArchiveData.NEWS, true);
		submitMessage(message, ad);
	}

	public void onSubscribe(String addr, String uid)
	{
	}

	public void onUnsubscribe(String addr, String uid)
	{
	}

	/**
	 * Skipped when polls are off, or when no admin list is set and the poll's access is "none". A
	 * poll that already has a record is ignored. Otherwise it writes the question, title, date and
	 * numbered answers, and non-public polls grant the originator read access.
	 */
	public void newPoll(String originator, Poll pollData) {
		if (!ARCHIVE_POLL) {
			return;
		}

		if (((this.ADMIN_DN_LIST == null) || (this.ADMIN_DN_LIST.length() < 1)) && 
				("none".equals(pollData.getAccess()))) {
			return;
		}
		ArchiveData ad = getArchiveData(pollData.getPollID(), ArchiveData.POLL, false);

		if (Log.dbgon()) {
			Log.debug("[AbstractIMArchive] new poll: id=" + pollData.getPollID() + " question=" + pollData.getQuestion());
		}
		if (ad != null) {
			return;
		}
		ad = getArchiveData(pollData.getPollID(), ArchiveData.POLL, true);

		Date date = new Date();
		StringBuffer ret = new StringBuffer("");
		if (this.ARCHIVE_HTML) {
			ret.append("%poll_question%");
			ret.append("<br>");
			ret.append(HtmlUtility.escape(addEscapeChar(pollData.getQuestion())));
			addNonHTMLText(ad, pollData.getQuestion());
		} else {
			ret.append(pollData.getQuestion());
			ret.append('\n');
		}

		ad.setTitle(new StringBuffer(format(this._dayFormat, date)));
		ad.getTitle().append(" ");
		ad.getTitle().append(pollData.getQuestion() + " [" + getDisplayName(originator) + "]");
		if (this.ARCHIVE_HTML) {
			addNonHTMLText(ad, getDisplayName(originator));
			ret.append("<br>");
			ret.append("%{0}");
			ret.append(TIMESTAMP);
			ret.append(date.getTime());
			ret.append("{0}date%");
			ret.append("<br>");
			ret.append("%poll_answers%");
		}
		// In HTML each answer becomes e.g. %{0}2{0}{1}Yes{1}answer% for index 2; in plain text it
		// becomes "2:Yes".
		for (int i = 0; i < pollData.countAnswers(); i++) {
			if (this.ARCHIVE_HTML) {
				ret.append("<br>");
				ret.append("%{0}");
				ret.append(i);
				ret.append("{0}");
				ret.append("{1}");
				ret.append(HtmlUtility.escape(addEscapeChar(pollData.getAnswer(i))));
				addNonHTMLText(ad, pollData.getAnswer(i));
				ret.append("{1}answer%");
			} else {
				ret.append(i);
				ret.append(":");
				ret.append(pollData.getAnswer(i));
				ret.append('\n');
			}
		}
		// In plain mode the text buffer is replaced outright by the built question and answers.
		if (this.ARCHIVE_HTML)
			addHTMLText(ad, ret.toString());
		else {
			ad.setText(ret);
		}
		if ((!ADMIN_ONLY) && 
				(!"public".equals(pollData.getAccess()))) {
			ad.getAccessList().add(originator);
		}

		ad.setDirty(true);
		backup(ad);
	}

	/**
	 * When no record exists, the subclass rebuilds one from the server; if that also gives null,
	 * the answer is dropped.
	 */
	public void pollAnswer(String originator, String pollId, String answer)
	{
		if (!ARCHIVE_POLL) {
			return;
		}

		Log.info("[AbstractIMArchive] Received poll answer from" + getDisplayName(originator) + " answer = " + answer);
		ArchiveData ad = getArchiveData(pollId, ArchiveData.POLL, false);

		if (ad == null) {
			Log.info("[AbstractIMArchive] Getting the Poll data from server.");
			ad = getPollDataFromServer(pollId);
			if (ad == null) {
				return;
			}
		}
		StringBuffer ret = new StringBuffer();
		if (this.ARCHIVE_HTML) {
			ret.append("<p>");
			ret.append("%{0}");
			ret.append(HtmlUtility.escape(addEscapeChar(getDisplayName(originator))));
			ret.append("{0}");
			ret.append("replied%");
			ret.append(HtmlUtility.escape(addEscapeChar(answer)));
			ret.append("</p>");

			addHTMLText(ad, ret.toString());
			addNonHTMLText(ad, getDisplayName(originator));
			addNonHTMLText(ad, answer);
		} else {
			ret.append(getDisplayName(originator));
			ret.append(" : ");
			ret.append(answer);
			ret.append('\n');
			ad.getText().append(ret);
		}
		backup(ad);
		ad.setDirty(true);
	}

	private void addHTMLText(ArchiveData ad, String text) {
		ad.getHTML().append(text);

		if (Log.dbgon())
			Log.debug("[AbstractIMArchive] Archived HTML text: " + text);
	}

	/**
	 * Text already contained anywhere in the index is skipped. Example: with "hello world "
	 * stored, "world" adds nothing. New text is trimmed and followed by a space.
	 */
	private void addNonHTMLText(ArchiveData ad, String text) {
		if (ad.getText().toString().indexOf(text) >= 0) {
			return;
		}
		ad.getText().append(text.trim());
		ad.getText().append(" ");

		if (Log.dbgon())
			Log.debug("[AbstractIMArchive] Archived Non HTML text: " + text);
	}

	/**
	 * Reads only the first part: its plain content, or its HTML stripped to text; null when there
	 * are no parts.
	 */
	private String getNonHTMLContent(ReadOnlyMessage message)
	throws CollaborationException
	{
		ReadOnlyMessagePart[] parts = message.getReadOnlyParts();
		if (parts.length > 0) {
			String ret = parts[0].getContent();
			if (ret == null) {
				ret = removeHTML(parts[0].getContent(MSGTYPE_HTML));
			}
			return ret;
		}
		return null;
	}

	/**
	 * Reads only the first part: its HTML as is, or its plain text HTML-escaped, then doubles %;
	 * null when there are no parts.
	 */
	private String getHTMLContent(ReadOnlyMessage message)
	throws CollaborationException
	{
		ReadOnlyMessagePart[] parts = message.getReadOnlyParts();
		if (parts.length > 0) {
			String ret = parts[0].getContent(MSGTYPE_HTML);
			if (ret == null) {
				String text = parts[0].getContent();
				if (text != null) {
					ret = HtmlUtility.escape(text);
				}
			}
			return addEscapeChar(ret);
		}
		return null;
	}

	/**
	 * Must return the record that later writes should go to; the handlers here replace their
	 * reference with it.
	 */
	public abstract ArchiveData createNextArchiveData(ArchiveData ad);

	public abstract ArchiveData getPollDataFromServer(String pollId);

	public abstract void backup(ArchiveData ad);

	public abstract void restoreBackup();
}
