/*
 * Archives instant-messaging traffic by email, one mail per finished ArchiveData buffer. Buffers
 * live in htArchiveData, keyed by conversation, room, message or poll ID, and the consumer
 * callbacks at the end attach messages and poll details to them. submit() is polled to decide
 * which buffers are finished: conference and chat buffers after a quiet period, polls after a
 * maximum wait, others when already flagged. It removes finished buffers and mails each through
 * submit(ArchiveData), which picks To, CC and BCC by type, builds subject and body, and calls
 * Email.send. open() must run readConfig first, because it fills the static admin address sets
 * and, when HTML archiving is on, the resource templates and style sheet.
 */
package com.meltatra.im.server;

import com.sun.im.provider.AccessControlItem;
import com.sun.im.provider.AccessControlList;
import com.sun.im.provider.ConfigReader;
import com.sun.im.provider.RealmException;
import com.sun.im.provider.ServerConference;
import com.sun.im.provider.ServerUtility;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.Poll;
import com.sun.im.service.ReadOnlyMessage;
import com.sun.im.service.ReadOnlyMessagePart;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.netbeans.lib.collab.util.StringUtility;

/**
 * Inherits the consumer callbacks it chains to through super, plus the QUIET_TIME and
 * MAX_WAIT_TIME limits referenced through AbstractIMArchive.
 */
public class EmailIMArchive extends AbstractIMArchive {
    
    /**
     * Attribute keys stored on ArchiveData. MESSAGE is set by the onMessage variants and
     * onNewsMessage. START_TIME, ORIGINATOR and POLL are set by newPoll. RECIPIENT is set only on
     * poll-reply buffers by pollAnswer.
     */
    private static final String MESSAGE = "message";
    private static final String START_TIME = "start_time";
    private static final String ORIGINATOR = "originator";
    private static final String POLL = "poll";
    private static final String RECIPIENT = "recipient";
    
    /**
     * Configuration keys read by readConfig into header and value; when absent, both stay null and
     * no extra header line is logged.
     */
    private static final String HEADER_NAME = "iim_arch.email.archiveheader.name";
    private static final String HEADER_VALUE = "iim_arch.email.archiveheader.value";
    
    // hashtable that contains archive data objects for the different
    // types like news, records, poll results etc.
    Hashtable htArchiveData = new Hashtable();
    /**
     * Resource templates keyed by token name, consulted by substituteResourceData through getKey.
     * They stay null unless readConfig finds HTML archiving on and calls initResources.
     */
    Properties ht = null;
    
    /**
     * Only used to format TIMESTAMP- date values during resource substitution.
     */
    private Locale locale = Locale.getDefault();
    /**
     * CSS block prepended to every HTML body in submit(ArchiveData); set only by initResources, so
     * HTML mailing depends on readConfig having run with HTML enabled.
     */
    private StringBuffer style;
    
    /**
     * Each set is filled by readConfig from a comma-separated config value, falling back to
     * iim_arch.admin.email. They are static and shared by all instances, and readConfig only adds
     * to them. submit(ArchiveData) copies the set matching the buffer type into BCC.
     */
    public static Set ALERT_ADMIN_EMAIL = new HashSet();            // iim_arch.alert.admin.email
    public static Set CHAT_ADMIN_EMAIL = new HashSet();             // iim_arch.chat.admin.email
    public static Set CONFERENCE_ADMIN_EMAIL = new HashSet();       // iim_arch.conference.admin.email
    public static Set POLL_ADMIN_EMAIL = new HashSet();             // iim_arch.poll.admin.email
    public static Set NEWS_ADMIN_EMAIL = new HashSet();             // iim_arch.news.admin.email
    
    // optional extra mail header name and value added to every archive email
    private String header = null;
    /**
     * Passed unchanged to Email.send together with header on every mail.
     */
    private String value = null;
    
    /**
     * Loads the substitution templates and style sheet. A null or unreadable file falls back to
     * the built-in defaults below, so after this call both ht and style are non-null.
     */
    private void initResources(String propFile, String styleFile) {
        // read property file for translation of data to locale data
        if ( propFile != null ) {
            ht = new Properties();
            try {
                ht.load(new FileInputStream(propFile));
            } catch (Exception ex) {
                Log.printStackTrace(ex);
                // Resetting to null sends a failed load down the default branch, instead of
                // keeping a partly loaded table.
                ht = null; // will initialize static values
            }
        }
        
        // Built-in templates use {0} and {1} placeholders that substituteResourceData fills from
        // the values embedded in a %token%.
        if (ht == null) {
            ht = new Properties();
            
            ht.put("has_joined_the_room", "<span class='user'> {0} </span>"
                    + " <span class='headervalue'> has joined the room.</span>");
            ht.put("has_left_the_room", "<span class='user'> {0} </span>"
                    + " <span class='headervalue'> has left the room.</span>");
            ht.put("has_closed_the_room", "<span class='user'> {0} </span>"
                    + " <span class='headervalue'> has closed the room.</span>");
            ht.put("has_opened_the_room", "<span class='user'> {0} </span>"
                    + " <span class='headervalue'> has opened the room.</span>");
            ht.put("has_logged_in", "<span class='user'> {0} </span>"
                    + " <span class='headervalue'> has logged in.</span>");
            ht.put("has_logged_out", "<span class='user'> {0} </span>"
                    + " <span class='headervalue'> has logged out.</span>");
            
            ht.put("unknown", "Unknown");
            ht.put("poll_question", "<span class='pollheader'> Poll Question: </span>");
            
            ht.put("subject", "<span class='headername'> Subject: </span>");
            ht.put("to", "<span class='headername'> To: </span>"
                    + " <span class='user'> {0} </span>");
            ht.put("from", "<span class='headername'> From: </span>"
                    + " <span class='user'> {0} </span>");
            ht.put("date", "<span class='headername'> Date: {0} </span>");
            
            ht.put("poll_answers", "<span class='polldetails'> Poll Answers: </span>");
            ht.put("answer", "<span class='pollheader'>Answer {0}:</span> {1}");
            ht.put("replied", "<span class='user'> {0} </span> replied: ");
        }
        
        // Any read error discards what was read so far and falls back to the default sheet below.
        if (styleFile != null) {
            try {
                style = new StringBuffer();
                BufferedReader br
                        = new BufferedReader(new FileReader(styleFile));
                String line;
                while ((line = br.readLine()) != null) {
                    // Lines are joined with no separator, so the whole sheet ends up on one line.
                    style.append(line);
                }
            } catch (Exception ex) {
                Log.printStackTrace(ex);
                style = null;
            }
        }
        
        // Default sheet defines the CSS classes referred to by the span elements in the templates
        // above.
        if (style == null) {
            style = new StringBuffer();
            style.append("<style type=\"text/css\">");
            style.append("    p {margin:0px}");
            style.append("    .messageTimestamp { color: #3366FF; font-size: 10pt;");
            style.append("            font-family:Helvetica, Arial, sans-serif; }");
            style.append("    .eventTimestamp { color: #FF0000; font-size: 10pt;");
            style.append("            font-family:Helvetica, Arial, sans-serif; }");
            style.append("    .headername { color: #3333FF; font-family:courier, couriernew, monospaced ");
            style.append("\tsize; font-size: 10pt; font-weight:bold; white-space: pre }");
            style.append("   .headervalue { color: #3333FF; font-family:courier, couriernew, monospaced ");
            style.append("\tsize; font-size: 10pt; font-weight:bold; white-space: pre }");
            style.append("    .pollheader  { color: #3333FF; font-family:courier, couriernew, monospaced ");
            style.append("\tsize; font-size: 10pt; font-weight:bold; white-space: pre }");
            style.append("    .polldetails { color: #3333FF; font-family:courier, couriernew, monospaced ");
            style.append("\tsize; font-size: 10pt; font-weight:bold; white-space: pre }");
            style.append("    .user { color: #CC33CC; font-family:courier, couriernew, monospaced ");
            style.append("\tsize; font-size: 10pt; font-weight:bold; white-space: pre }");
            style.append("</style>");
        }
    }
    
    /*
     * checks the currently unfinished records for completeness criteria
     * and submits the ones found complete
     */
    public void submit() {
        // Debug trace of each polling pass.
        if (Log.dbgon()) {
            Log.debug("[EmailIMArchive] submit() called: ");
        }
        
        // check for completeness criteria
        Enumeration e = htArchiveData.keys();
        // Walks a snapshot-style enumeration of keys while entries are removed below, so every key
        // is looked up again before use.
        while ( e.hasMoreElements()) {
            String key = (String) e.nextElement();
            ArchiveData ad = (ArchiveData) htArchiveData.get(key);
            
            // The entry may already have been removed by a previous step or by another thread
            // since the enumeration was created.
            if (ad == null) continue;
            
            // Locks the buffer itself, the same monitor createNextArchiveData takes, so a buffer
            // is never judged while it is being mailed and replaced.
            synchronized (ad) {
                // a buffer replaced meanwhile has been mailed by createNextArchiveData
                if (htArchiveData.get(key) != ad) continue;
                
                // skip chat data when chat archiving is off
                if (ad.getType() == ArchiveData.CHAT
                && !ARCHIVE_CHAT) {
                    continue;
                }
                
                // Conference buffers are left in the table untouched while conference archiving is
                // off.
                if (ad.getType() == ArchiveData.CONFERENCE
                && !ARCHIVE_CONFERENCE) {
                    continue;
                }
                
                // chat/group chat has definition of finished based on last modified
                // time so check the last modified time and values present in the queue.
                if ((ad.getType() == ArchiveData.CONFERENCE
                        || ad.getType() == ArchiveData.CHAT) && !ad.isFinished()) {
                    // A missing last_modified counts as "now", so the elapsed time is zero and the
                    // buffer cannot finish on this pass.
                    long lastModified = 0;
                    Long lm = (Long) ad.getAttribute("last_modified");
                    if (lm != null) {
                        lastModified = lm.longValue();
                    } else {
                        lastModified = System.currentTimeMillis();
                    }
                    
                    // Finishes only when both conditions hold. For example, if the last change is
                    // older than QUIET_TIME but has_data_since_last_event is absent, the buffer
                    // stays open.
                    if ((System.currentTimeMillis() - lastModified)
                    > AbstractIMArchive.QUIET_TIME
                    && ad.getAttribute("has_data_since_last_event") != null) {
                        ad.setFinished(true);
                    }
                }
                
                // polls are finished once the maximum wait time has passed
                if (ad.getType() == ArchiveData.POLL) {
                    // Assumes newPoll stored START_TIME. A poll started at time t is finished on
                    // the first pass after t plus MAX_WAIT_TIME.
                    if (System.currentTimeMillis()
                    - ((Long) ad.getAttribute(START_TIME)).longValue()
                    > AbstractIMArchive.MAX_WAIT_TIME) {
                        ad.setFinished(true);
                        Log.info("[EmailIMArchive] Removing the Poll data from the global buffer - " + key);
                    }
                }
                
                // Finished buffers leave the table. A chat is mailed inside createNextArchiveData,
                // which puts a fresh buffer back under the same key so the conversation keeps
                // being recorded. Every other type is mailed directly and not replaced.
                if (ad.isFinished()) {
                    htArchiveData.remove(key);
                    if (ad.getType() == ArchiveData.CHAT) {
                        // create next Chat buffer and copy the Participant and access list to it.
                        createNextArchiveData(ad);
                    } else {
                        submit(ad);
                    }
                }
            }
        }
    }
    
    /**
     * Builds and sends the mail for one buffer. BCC always comes from the admin set for the type.
     * To and CC are filled only when ADMIN_ONLY is off. A null buffer is ignored.
     */
    public void submit(ArchiveData ad) {
        if (ad == null) return;
        String body = null;
        
        Set toSet = null;
        Set ccSet = null;
        Set bccSet = null;
        String origUID = null;
        String origEmail = null;
        String subject = null;
        String onetoonechat_rcpt = null;
        // read message and see if we can fill from email address and subject
        ReadOnlyMessage m = (ReadOnlyMessage) ad.getAttribute(MESSAGE);
        // Originator, subject and body default to the attached message, if any, and the type
        // branches below may override them. A CollaborationException is only logged, leaving
        // whatever was read so far.
        try {
            if (m != null) {
                origUID = m.getOriginator();
                subject = m.getHeader("subject");
                
                ReadOnlyMessagePart[] parts = m.getReadOnlyParts();
                if (parts.length > 0) {
                    // In HTML mode the HTML form of the first part is preferred; the plain content
                    // is used when it is missing.
                    if (ARCHIVE_HTML) {
                        body = parts[0].getContent(MSGTYPE_HTML);
                    }
                    
                    if (body == null) {
                        body = parts[0].getContent();
                    }
                }
            }
        } catch (CollaborationException ce) {
            Log.printStackTrace(ce);
        }
        
        switch(ad.getType()){
            
            case ArchiveData.CHAT : // chat
                // Copies the static set so recipients added or removed for this mail never change
                // the shared configuration.
                bccSet = new HashSet(CHAT_ADMIN_EMAIL);
                // When the room still exists on the server, its subject and the owner from its
                // access list take precedence over the message values.
                ServerConference sc = ServerUtility.getInstance().
                        getConferenceManager().getServerConference(ad.getID());
                
                if ( sc != null ) {
                    subject = sc.getSubject();
                    // look in access list for owner
                    origUID = getRoomOwner(sc);
                } else if ( !ADMIN_ONLY ){
                    // With no live room, a second participant marks a one-to-one chat. This
                    // changes how the mail is sent at the end of the method.
                    List list = ad.getParticipantList();
                    if ( list.size() > 1 )
                        onetoonechat_rcpt = (String) ad.getParticipantList().get(1);
                }
                
                // The first participant becomes the originator when none was found. An empty list
                // abandons the mail and the buffer is dropped.
                if (origUID == null) {
                    if (ad.getParticipantList().size() == 0) {
                        Log.warning("[EmailIMArchive] participant list is empty ignoring the"
                        + " archive. THIS SHOULD NOT HAPPEN");
                        if (Log.dbgon()) {
                            Log.debug("[EmailIMArchive] " + ad);
                        }
                        return;
                    } else {
                        origUID = (String) ad.getParticipantList().get(0);
                    }
                }
                
                // Subject fallback: first the stored subject attribute, then the chat text cut at
                // the last space at or before index 50. For example, text whose last such space is
                // at index 42 gives its first 42 characters. If no space is found, or the only one
                // is at index 0, the whole text is used.
                if ( subject == null || "".equals(subject)) {
                    StringBuffer sb = (StringBuffer) ad.getAttribute("subject");
                    // use the stored subject if there is one
                    if ( sb != null ) {
                        subject = sb.toString();
                    } else {
                        // find the last space in the 50 character range
                        int index = ad.getText().lastIndexOf(" ", 50);
                        if ( index > 0 ) {
                            subject = ad.getText().substring(0,index);
                        } else {
                            subject = ad.getText().toString();
                        }
                    }
                }
                
                // HTML bodies get the style sheet in front and every %token% expanded. This needs
                // style and ht, which are loaded only when readConfig saw HTML enabled.
                if ( ARCHIVE_HTML ) {
                    // prepend the style sheet and substitute the resource tokens
                    body = substituteResourceData(new StringBuffer().append(style.toString()).
                            append(ad.getHTML().toString()).toString());
                } else {
                    body = ad.getText().toString();
                }
                
                // Removes the originator from the buffer's own participant list, sends To the
                // remaining participants who have not opted out, and puts the originator in CC.
                if ( !ADMIN_ONLY ) {
                    toSet = new HashSet();
                    ad.getParticipantList().remove(origUID);
                    toSet.addAll(getEmailAddress(ad.getParticipantList(), true));
                    origEmail = getEmailAddress(origUID,false);
                    ccSet = new HashSet();
                    ccSet.add(origEmail);
                }
                break;
            case ArchiveData.CONFERENCE : // conference
                bccSet = new HashSet(CONFERENCE_ADMIN_EMAIL);
                // Subject starts as the room ID. For a live room it is replaced by a non-blank
                // room name, then a non-blank room subject is appended in brackets. For example,
                // name "Design" and subject "Release" give "Design [Release]".
                subject = ad.getID();
                
                if ( ARCHIVE_HTML ) {
                    // prepend the style sheet and substitute the resource tokens
                    body = substituteResourceData(new StringBuffer().append(style.toString()).
                            append(ad.getHTML().toString()).toString());
                } else {
                    body = ad.getText().toString();
                }
                
                sc = ServerUtility.getInstance().
                        getConferenceManager().getServerConference(ad.getID());
                
                if ( sc != null ) {
                    String name = sc.getProperty("muc#roomconfig_roomname");
                    if ( name != null && !"".equals(name.trim())) {
                        subject = name;
                    }
                    
                    String sub = sc.getSubject();
                    if ( sub != null && !"".equals(sub.trim())) {
                        subject = new StringBuffer().append(subject).append(" [").append(sub).append("]").toString();
                    }
                    
                    if ( !ADMIN_ONLY ) {
                        // send to the email address configured for the room
                        String config_email = sc.getProperty("muc#roomconfig_email");
                        
                        if (Log.dbgon()) {
                            Log.debug("EmailIMArchive] admin email address is " + config_email);
                        }
                        
                        // Only the address configured on the room goes in To; without one, the
                        // conference mail reaches BCC admins alone.
                        if ( config_email != null && !"".equals(config_email.trim()) ) {
                            toSet = new HashSet();
                            toSet.add(config_email);
                        }
                    }
                    // look in access list for owner
                    origUID = getRoomOwner(sc);
                }
                
                // Same originator fallback as the chat branch, including dropping the mail when
                // there are no participants.
                if (origUID == null) {
                    if (ad.getParticipantList().size() == 0) {
                        Log.warning("[EmailIMArchive] participant list is empty ignoring the"
                        + " archive. THIS SHOULD NOT HAPPEN");
                        if (Log.dbgon()) {
                            Log.debug("[EmailIMArchive] " + ad);
                        }
                        return;
                    } else {
                        // the first participant is taken as the originator
                        origUID = (String) ad.getParticipantList().get(0);
                    }
                }
                break;
            case ArchiveData.ALERT : // alert
                // Alert recipients are the buffer's access list. The originator comes only from
                // the attached message.
                bccSet = new HashSet(ALERT_ADMIN_EMAIL);
                if ( !ADMIN_ONLY ) {
                    toSet = new HashSet();
                    toSet.addAll(getEmailAddress(ad.getAccessList(), true));
                    origEmail = getEmailAddress(origUID,false);
                    // Taking the originator out of To leaves them only in CC.
                    toSet.remove(origEmail);
                    ccSet = new HashSet();
                    ccSet.add(origEmail);
                }
                break;
            case ArchiveData.POLL : // poll
                // A poll also gets the poll admins in BCC; a poll reply falls through with BCC
                // left null.
                bccSet = new HashSet(POLL_ADMIN_EMAIL);
                // falls through
            case ArchiveData.POLL_REPLY : // poll receipt
                // Originator and subject come from attributes set by newPoll or pollAnswer, not
                // from a message.
                origUID = (String)ad.getAttribute(ORIGINATOR);
                origEmail = getEmailAddress(origUID, false);
                subject = ((Poll)ad.getAttribute(POLL)).getQuestion();
                
                if ( ARCHIVE_HTML ) {
                    // prepend the style sheet and substitute the resource tokens
                    body = substituteResourceData(new StringBuffer().append(style.toString()).
                            append(ad.getHTML().toString()).toString());
                } else {
                    body = ad.getText().toString();
                }
                
                if ( !ADMIN_ONLY ) {
                    toSet = new HashSet();
                    // for poll private property configuration is ignored
                    if ( ad.getType() == ArchiveData.POLL) {
                        toSet.add(origEmail);
                    } else if ( ad.getType() == ArchiveData.POLL_REPLY) {
                        String email = getEmailAddress((String)ad.getAttribute(RECIPIENT), true);
                        if ( email != null ) {
                            toSet.add(email);
                        }
                    }
                }
                break;
            case ArchiveData.NEWS : // news
                // News goes to every address on the access list, after opt-outs are filtered.
                bccSet = new HashSet(NEWS_ADMIN_EMAIL);
                if ( !ADMIN_ONLY ) {
                    toSet = new HashSet();
                    toSet.addAll(getEmailAddress(ad.getAccessList(), true));
                }
                break;
            default:
                // unknown type: no recipients
                bccSet = new HashSet();
        }
        
        // Reached with no sender address by, for example, conference mails and admin-only chats.
        // checkProp false means the result cannot be null because of an opt-out, and an unknown
        // user yields the UID itself.
        if (origEmail == null) {
            // fall back to the originator's address
            origEmail = getEmailAddress(origUID,false);
        }
        
        String[] cc = null;
        String[] bcc = null;
        String[] to = null;
        
        // Empty sets become null arrays rather than zero-length ones before they reach Email.send.
        if ( bccSet != null && bccSet.size() > 0 ) {
            bcc = (String[])bccSet.toArray(new String[bccSet.size()]);
        }
        
        if ( toSet != null && toSet.size() > 0 ) {
            to = (String[])toSet.toArray(new String[toSet.size()]);
        }
        
        if ( ccSet != null && ccSet.size() > 0 ) {
            cc = (String[])ccSet.toArray(new String[ccSet.size()]);
        }
        
        // Mail goes out only if there is a To or BCC address; a CC alone does not trigger sending.
        if ( bcc == null && to == null ) {
            if (Log.dbgon()) {
                Log.debug("[EmailIMArchive] Recipient list is empty so email cannot be sent");
            }
        } else {
            // One-to-one chat with more than one To address: the first mail goes to To and BCC
            // without CC. The second goes from to[0] to the CC list, which holds the originator's
            // address.
            if ( onetoonechat_rcpt != null ) {
                if ( to != null && to.length > 1) {
                    sendEmail(origEmail, getDisplayName(origUID), to, null, bcc, subject, body);
                    // also send the message to the second participant if this is a 1:1 chat
                    sendEmail(to[0], getDisplayName(onetoonechat_rcpt), cc, null, null, subject, body);
                } else {
                    sendEmail(origEmail, getDisplayName(origUID), to, cc, bcc, subject, body);
                }
            } else {
                // send the mail
                sendEmail(origEmail, getDisplayName(origUID), to, cc, bcc, subject, body);
            }
        }
    }
    
    /**
     * Sends through Email.send with ARCHIVE_HTML as the HTML flag and the optional configured
     * header. Null subject or body becomes empty.
     */
    private void sendEmail(String from, String fromDisplayName,
                           String[] to, String[] cc, String[] bcc,
                           String subj, String text) {
        
        // use empty subject and body instead of null
        if ( subj == null ) subj = "";
        if ( text == null ) text = "";
              // send the mail
        Email.send(from, fromDisplayName, to, cc, bcc, subj, text, ARCHIVE_HTML,
                            false, null, null,
		header, value);
        
        // log the message
        if ( !Log.dbgon() ) return;
        
        StringBuffer ret = new StringBuffer();
        ret.append("From: ").append(fromDisplayName).append('<').append(from).append(">\n");
        
        if ( to != null ) {
            ret.append("To: ");
            // Joins all but the last address with commas, then appends the last. An empty array
            // still prints the "To: " label and a newline.
            for( int i = 0; i < to.length - 1; i++) {
                ret.append(to[i]).append(',');
            }
            if ( to.length > 0)
                ret.append(to[to.length -1]);
            ret.append('\n');
          }
        
        if ( cc != null ) {
            ret.append("CC: ");
            for( int i = 0; i < cc.length - 1; i++) {
                ret.append(cc[i]).append(',');
            }
            if ( cc.length > 0)
                ret.append(cc[cc.length -1]);
            ret.append('\n');
        }

        if ( bcc != null ) {
            ret.append("BCC: ");
            for( int i = 0; i < bcc.length - 1; i++) {
                ret.append(bcc[i]).append(',');
            }
            if ( bcc.length > 0)
                ret.append(bcc[bcc.length -1]);
            ret.append('\n');
        }
        
        ret.append("Subject:").append(subj).append('\n');
	// A configured header with no value prints as "null" through StringBuffer.append.
	if ( header != null ) {
	    ret.append(header).append(':').append(value).append('\n');
	}
        ret.append(text);
        
        Log.debug("[EmailIMArchive] " + ret.toString());
        
    }
    
    /**
     * Resolves a user ID to a mail address after StringUtility.removeResource. An unknown user or
     * a RealmException yields the ID itself. With checkProp set, a private email.archive value of
     * "false" yields null, which callers treat as "do not mail".
     */
    private String getEmailAddress(String uid, boolean checkProp) {
        try {
            if (Log.dbgon()) {
                Log.debug("[EmailIMArchive] Searching email address for " + uid);
            }
            uid = StringUtility.removeResource(uid);
            LocalUser u = RealmManager.getUser(uid, false);
            // Falling back to the bare ID lets it be used as an address when the realm has no
            // record.
            if ( u == null ) return uid;
            
            if ( checkProp ) {
                // users who set the private property email.archive to false get no archive email
                if ( "false".equals(u.getPrivateProperty("email.archive")) ) return null;
            }
            
            return u.getEmailAddress();
        } catch (RealmException re) {
            Log.printStackTrace(re);
            // return the user UID if not able to find the user
            return uid;
        }
    }
    
    /**
     * Resolves each ID and drops the nulls from opt-outs. Duplicates are kept here and collapse
     * only when callers add them to a HashSet.
     */
    private Collection getEmailAddress(List list, boolean checkProp) {
        Collection ret = new ArrayList();
        Iterator itr = list.iterator();
        while (itr.hasNext()) {
            String email = getEmailAddress((String)itr.next(), checkProp);
            if ( email != null ) ret.add(email);
        }
        
        return ret;
    }
    
    /**
     * Returns the subject of the first access-control item whose access value equals 16, or null
     * if none matches, in which case callers fall back to the participant list.
     */
    private String getRoomOwner(ServerConference sc) {
        AccessControlList acl = sc.getAccessControlList();
        Enumeration e = acl.getAccessControlItems();
        while ( e.hasMoreElements()) {
            AccessControlItem a = (AccessControlItem)e.nextElement();
            // owner access
            if ( a.access == 16 ) {
                return a.subjectUID;
            }
        }
        
        // should never come here
        return null;
    }
    // consumer role
    
    public synchronized ArchiveData getArchiveData(String address, int type, boolean create) {
        if ( address == null ) return null;
        
        ArchiveData ad = (ArchiveData)htArchiveData.get(address);
        
        if (ad == null) {
            if ( !create ) return null;
            
            ad = new ArchiveData(address, type);
            htArchiveData.put(address, ad);
        }
        return ad;
    }
    
    /**
     * Runs from open(). Each per-type admin list defaults to the general admin address, and the
     * extra header pair is read as is.
     */
    public void readConfig() {
        ConfigReader cr = ServerUtility.getInstance().getConfigReader();
        String admin_email = cr.getConfigValue("iim_arch.admin.email", null );
        parseEmailAddresses(ALERT_ADMIN_EMAIL,cr.getConfigValue("iim_arch.alert.admin.email", admin_email));
        parseEmailAddresses(CHAT_ADMIN_EMAIL,cr.getConfigValue("iim_arch.chat.admin.email", admin_email));
        parseEmailAddresses(CONFERENCE_ADMIN_EMAIL,cr.getConfigValue("iim_arch.conference.admin.email", admin_email));
        parseEmailAddresses(POLL_ADMIN_EMAIL,cr.getConfigValue("iim_arch.poll.admin.email", admin_email));
        parseEmailAddresses(NEWS_ADMIN_EMAIL,cr.getConfigValue("iim_arch.news.admin.email", admin_email));
        
        header = cr.getConfigValue(HEADER_NAME,null);
        value = cr.getConfigValue(HEADER_VALUE,null);
        
        try {
            // An invalid value is logged and ARCHIVE_HTML keeps its previous value.
            ARCHIVE_HTML = StringUtility.getBoolean(cr.getConfigValue("iim_arch.archivehtml", "false"));
        } catch (IllegalArgumentException ile) {
            Log.error("[EmailIMArchive] iim_arch.archivehtml contains invalid value");
        }
        
        // Resources and style are loaded only in HTML mode, because only HTML bodies use them.
        if ( ARCHIVE_HTML ) {

            // property file read in here
            String prop = cr.getConfigValue("iim_arch.email.properties",null);
            // style file which contains the style sheet used to format the output
            String st = cr.getConfigValue("iim_arch.email.style", null);
            initResources(prop, st);
        }
    }
    
    /** Mails ad and puts its successor in its place, holding ad so that submit() sees both or neither. */
    public ArchiveData createNextArchiveData(ArchiveData ad) {
        // Same monitor that submit() holds while judging the buffer. Since Java monitors are
        // reentrant, a call from inside submit() does not block.
        synchronized (ad) {
            return nextArchiveData(ad);
        }
    }

    /**
     * Marks ad dirty and finished, builds a successor with the same ID and type, mails ad, then
     * registers the successor.
     */
    private ArchiveData nextArchiveData(ArchiveData ad) {
        ArchiveData newad = new ArchiveData(ad.getID(), ad.getType());
        
        ad.setDirty(true);
        ad.setFinished(true);
        
        // copy access list and participant list
        List accessList = ad.getAccessList();
        // The lists are copied before submit(ad) runs. submit removes the originator from ad's
        // participant list, so the successor keeps the full participant set and never shares list
        // objects with the mailed buffer.
        if (accessList != null)
            accessList = new LinkedList(accessList);
        
        List participantList = ad.getParticipantList();
        if (participantList != null)
            participantList = new LinkedList(participantList);
        
        newad.setAccessList(accessList);
        newad.setParticipantList(participantList);
        // Carries the active participant count over so the successor reflects who is still
        // present.
        newad.setActiveParticipantCount(ad.getActiveParticipantCount());
        
        submit(ad);
        // Replaces any entry under this ID. When called from submit() the old entry has already
        // been removed, so this reinserts the chat.
        htArchiveData.put(ad.getID(), newad);
        
        if (Log.dbgon()) {
            Log.debug("[EmailIMArchive] created next RD: ");
        }
        return newad;
    }

    /**
     * Pending buffers are not persisted by this class; backup and restore do nothing.
     */
    public void backup(ArchiveData ad) {
    }

    public void restoreBackup() {
    }

    /**
     * Always null here, so any poll lookup through this method finds nothing.
     */
    public ArchiveData getPollDataFromServer(String pollId) {
        return null;
    }
    
    
    /**
     * Expands %token% markers using ht. "%%" gives a literal percent sign, and a percent sign with
     * no later one is copied as is. A token with no matching key disappears from the output. Token
     * values are written as {j}value{j} after the key. For example, "%from{0}alice{0}%" matches
     * "from", takes "alice" for {0}, and emits the "from" template with {0} replaced by "alice".
     */
    private String substituteResourceData(String source) {
        StringBuffer buf = new StringBuffer();
        for(int i = 0; i < source.length(); i++) {
            if (source.charAt(i) != '%')
                buf.append(source.charAt(i));
            else if (source.indexOf('%', i + 1) < 0)
                buf.append(source.charAt(i));
            else if (source.charAt(i) == '%' && source.charAt(i + 1) == '%') {
                i++;
                buf.append('%');
            } else {
                // starting a token
                i++;
                StringBuffer tokenBuf = new StringBuffer();
                // Collects characters up to the closing percent sign, which the earlier indexOf
                // check guarantees exists.
                while(source.charAt(i) != '%') {
                    tokenBuf.append(source.charAt(i));
                    i++;
                    }
                    String token = tokenBuf.toString();
                    Hashtable htToken = new Hashtable();
                    if (!token.equals("")) {
                    // Any key occurring anywhere in the token matches, and the first one the
                    // Properties enumeration yields wins.
                    String key = getKey(ht, token);
                    if (key != null) {
                        // Removing the key leaves only the {j}value{j} pairs. Each pass expects
                        // the current pair at the front of what remains, takes the text between
                        // the two markers, deletes the pair, and moves on to j+1 until a marker is
                        // missing.
                        String param = subs(token, key, "");
                        int j = 0;
                        while(true) {
                            String item = "{" + j + "}";
                            if (param.indexOf(item) >= 0 && param.indexOf(item, item.length()) >= 0) {
                                String param_token = param.substring(
                                        item.length(),  // start of string
                                        param.indexOf(item, item.length())); // end of next token
                                htToken.put("{" + j + "}", param_token);
                                param = subs(param, "{" + j + "}" + param_token + "{" + j + "}", "");
                                j++;
                            } else {
                                break;
                            }
                    }
                    String value = (String)ht.get(key);
                    Enumeration e = htToken.keys();
                    
                    while(e.hasMoreElements()) {
                        String k = (String)e.nextElement();
                        String v = (String) htToken.get(k);
                        
                        // date values may carry a TIMESTAMP- prefixed time in milliseconds
                        if (key.equals("date") &&
                                v.startsWith("TIMESTAMP-")) {
                            DateFormat df = DateFormat.getDateInstance(
                                    DateFormat.LONG, locale);
                            Date d = new Date(Long.parseLong(
                                    v.substring(10).trim()));
                            v = df.format(d);
                        }
                        // Every occurrence of the placeholder in the template is replaced.
                        value = subs(value, k, v);
                    }
                    buf.append(value);
                    }
                }
        }
        }
        return buf.toString();
    }
    
    /**
     * Replaces every non-overlapping occurrence of swapOut, scanning left to right. For example,
     * "a{0}b{0}" with "{0}" to "x" gives "axbx". When nothing matches, the original string is
     * returned unchanged.
     */
    private String subs(String in, String swapOut, String swapIn) {
        String cur = in;
        StringBuffer out = null;
        int swapOutLen = swapOut.length();
        
        int offset;
        while((offset = cur.indexOf(swapOut)) >= 0) {
            if (out == null)
                out = new StringBuffer(cur.substring(0, offset));
            else
                out.append(cur.substring(0, offset));
            out.append(swapIn);
            cur = cur.substring(offset + swapOutLen);
            }
            if (out != null) {
                out.append(cur);
                return out.toString();
            }
            return in;
        }
        
        /**
         * Returns the first key, in hashtable enumeration order, that occurs as a substring of
         * str, or null.
         */
        private String getKey(Hashtable ht, String str) {
            Enumeration e = ht.keys();
            while (e.hasMoreElements()) {
                String key = (String)e.nextElement();
                if (str.indexOf(key) != -1)
                    return key;
            }
            return null;
        }
        
        private void parseEmailAddresses(Set s, String str) {
            // This parses the email address and puts the value in the set
            if ( str == null || "".equals(str)) return;
            
            // Tokens are added as they stand, untrimmed. StringTokenizer skips empty segments
            // between consecutive commas.
            StringTokenizer st = new StringTokenizer(str,",");
            
            while (st.hasMoreTokens())
                s.add(st.nextToken());
        }
        
        // Consumer interface implementation: store the message and sender
        // in the queue whenever we get a new message
        
        
        public void open() throws Exception {
            // The superclass opens first; readConfig must run before any mail is built, since it
            // loads the addresses, the HTML flag and the templates.
            super.open();
            readConfig();
        }
        
        /**
         * adds messages to the archive.
         * @param message
         */
        public void onMessage(ReadOnlyMessage message) {
            super.onMessage(message);
            // Only annotates an existing buffer with this message ID. submit later takes
            // originator, subject and body from the stored message.
            ArchiveData ad = getArchiveData(message.getMessageId(), ArchiveData.ALERT,false);
            if ( ad == null ) return;
            
            ad.setAttribute(this.MESSAGE, message);
        }
        
        public void onMessage(List accessList, ReadOnlyMessage message) {
            super.onMessage(accessList,message);
            // Same as the single-argument variant; the access list is used only by the superclass
            // call.
            ArchiveData ad = getArchiveData(message.getMessageId(), ArchiveData.ALERT,false);
            if ( ad == null ) return;
            
            ad.setAttribute(this.MESSAGE, message);
        }
        
        public void onNewsMessage(String addr, ReadOnlyMessage message) {
            super.onNewsMessage(addr, message);
            // News buffers get their sender and subject from this message when they are mailed.
            ArchiveData ad = getArchiveData(message.getMessageId(), ArchiveData.NEWS,false);
            if ( ad == null ) return;
            
            ad.setAttribute(this.MESSAGE, message);
        }
        
        public void newPoll(String originator, Poll pollData) {
            super.newPoll(originator, pollData);
            
            ArchiveData ad = getArchiveData(pollData.getPollID(),ArchiveData.POLL,false);
            if ( ad == null ) return;
            
            // START_TIME drives the MAX_WAIT_TIME check in submit(). ORIGINATOR and POLL supply
            // sender, recipient and subject at mailing time.
            ad.setAttribute(this.START_TIME, new Long(System.currentTimeMillis()));
            ad.setAttribute(this.ORIGINATOR, originator);
            ad.setAttribute(this.POLL, pollData);
        }
        
        
        /**
         * the poll answer callback called when a user replies to a particular poll
         *
         */
        public void pollAnswer(String originator, String pollId, String answer) {
            super.pollAnswer(originator, pollId, answer);
            
            // Answers to polls with no registered buffer are ignored apart from the superclass
            // call.
            ArchiveData ad = getArchiveData(pollId, ArchiveData.POLL, false);
            if ( ad == null ) return;
            
            String from = (String)ad.getAttribute(this.ORIGINATOR);
            Poll pollData = (Poll)ad.getAttribute(this.POLL);
            // Each answer gets its own reply buffer, keyed by poll ID followed by the current
            // milliseconds. For example, poll "p1" at 1700 ms gives "p11700".
            ArchiveData replyad = getArchiveData(new StringBuffer().append(pollId).append(System.currentTimeMillis()).toString(), ArchiveData.POLL_REPLY, true);
            
            StringBuffer body = new StringBuffer();
            if (ARCHIVE_HTML)
                body.append("Poll Answers: <br>");
            // Lists every answer numbered from zero, for example "0:yes" and "1:no", with HTML
            // escaping and br separators in HTML mode.
            for (int i = 0; i < pollData.countAnswers(); i++) {
                body.append(i);
                body.append(":");
                if (ARCHIVE_HTML)
                    body.append(escapeHtml(pollData.getAnswer(i)));
                else
                    body.append(pollData.getAnswer(i));
                if (ARCHIVE_HTML)
                    body.append("<br>");
                else
                    body.append('\n');
            }
            
            if (ARCHIVE_HTML) {
                body.append("User ");
                body.append(escapeHtml(originator));
                body.append("</span> replied:");
                body.append(escapeHtml(answer));
                replyad.setHTML(body);
            } else {
                body.append(originator);
                body.append(" : ");
                body.append(answer);
                replyad.setText(body);
            }
            
            // The poll creator becomes the sender of the reply mail and the answering user becomes
            // its To recipient, subject to that user's email.archive setting.
            replyad.setAttribute(this.ORIGINATOR, from);
            replyad.setAttribute(this.POLL, pollData);
            replyad.setAttribute(this.RECIPIENT, originator);
            // Already finished, so the next submit() pass mails it without any waiting rule.
            replyad.setFinished(true);
        }
        
        /**
         * Replaces the five characters special in HTML with entities, and a null input stays null.
         * For example, "a<b" becomes "a&lt;b".
         */
        private static String escapeHtml(String s) {
            if (s == null) return null;
            StringBuffer sb = new StringBuffer(s.length());
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '&': sb.append("&amp;"); break;
                    case '<': sb.append("&lt;"); break;
                    case '>': sb.append("&gt;"); break;
                    case '"': sb.append("&quot;"); break;
                    case '\'': sb.append("&#39;"); break;
                    default: sb.append(c);
                }
            }
            return sb.toString();
        }
        
    }
