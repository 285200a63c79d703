/*
 * Archives chat, conference, alert, news and poll sessions by keeping one ArchiveData entry per
 * session address or poll id in an in-memory table and turning dirty entries into SOIF documents
 * posted to a portal search submit servlet. open must run first, because readConfig fills the
 * static attribute names, servlet URL, admin credentials and backup path that the other methods
 * read. submit walks the table, builds a footer and SOIF for each dirty entry, appends each SOIF
 * to the backup file, copies the backup into a temp file, and then calls callServlet. callServlet
 * stores the outcome in a shared static flag. That flag decides whether entries are cleared and
 * whether the next call sends new documents or replays the temp copy. getPollDataFromServer uses
 * the same servlet call in query mode to rebuild a poll entry.
 */
package com.meltatra.im.server;

import com.meltatra.am.util.SystemProperties;
import com.sun.im.provider.ConfigReader;
import com.sun.im.provider.ServerUtility;
import com.sun.portal.search.soif.SOIF;
import com.sun.portal.search.soif.SOIFInputStream;
import com.sun.portal.search.soif.SOIFOutputStream;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.netbeans.lib.collab.util.FileUtility;
import org.netbeans.lib.collab.util.StringUtility;

/**
 * This class archives Chat, News, Alert, MultiUser Chat, and Poll data. Each
 * session will be kept in a global buffer. When it is time to submit to the
 * portal search, this global buffer will be processed and requests for Portal
 * Search will be created.
 */

public class IMPSArchive extends AbstractIMArchive {
    
    /**
     * SOIF attribute names written into each document, with defaults filled in by readConfig; they
     * stay null until open has run.
     */
    private static String DESCRIPTION;
    private static String FULLTEXT;
    private static String TITLE;
    private static String KEYWORDS;
    private static String READACL;
    private static String CLASSIFICATION;

    /**
     * Relative link prefix stored as each entry's url attribute. createArchiveData appends
     * "&scope=" plus the scope, and readConfig swaps the provider when a channel other than
     * IMChannel is configured.
     */
    public static String SEARCH_SERVLET =
    "dt?provider=IMChannel&display=true&last=false";

    public static String SUBMIT_SERVLET = "search";
    /**
     * Endpoint that every callServlet request is posted to.
     */
    private static String SUBMIT_SERVLET_URL;

    /**
     * Values for callServlet's op: GET sends query requests, DELETE sends a delete submit, and any
     * other value, including REMOVE_ACL and null, sends an update submit.
     */
    private static final String GET = "get";
    private static final String REMOVE_ACL = "removeacl";
    private static final String DELETE = "delete";

    /**
     * portal search admin dn
     */
    private static String ADMIN_DN;

    /**
     * portal search admin password
     */
    private static String ADMIN_PASSWORD;

    /**
     * Outcome of the latest callServlet, shared by all calls. While it is false and a backup file
     * is set, callServlet replays the temp copy of the backup instead of the given list. submit
     * reads it right after each call to decide what to clear. readConfig starts it false when a
     * backup file is left over at startup.
     */
    private static boolean SUCCESSFUL_SUBMISSION = false;

    /**
     * Guards reading and writing of the backup file and its temp copy in backup, submit and
     * restoreBackup.
     */
    private static Object lock = new Object();

    /**
     * Append-only backup path, null when none is configured; BACKUP_FILE_TMP is a temp file that
     * submit fills with the backup contents taken just before each send.
     */
    private static String BACKUP_FILE;
    private static String BACKUP_FILE_TMP = null;

    /**
     * hash of archived data, keyed by session address or poll id. Each entry
     * has a url attribute that is used for referencing.
     */
    Hashtable htArchiveData = new Hashtable();

    /**
     * SOIFs sent with removeacl and delete operations after a submit that had documents to send;
     * each list is replaced by a new empty one once a call succeeds.
     */
    private static LinkedList removeaclList = new LinkedList();
    private static LinkedList deleteList = new LinkedList();

    /**
     * test flag read from iim_arch.test
     */
    private static boolean TEST = false;

    /**
     * print stream to log archive data for testing
     */
    public static PrintStream psTest = System.out;

    /**
     * Attribute keys: url is the document scope link, start_time a Long in milliseconds, and back
     * and next link to the previous and following document of the same session.
     */
    private static final String URL = "url";
    private static final String START_TIME = "start_time";
    private static final String BACK = "back";
    private static final String NEXT = "next";

    /**
     * Posts one SOIF stream and parses the SOIF response. It writes a RDMHEADER, then either one
     * RDMQUERY per input SOIF (GET) or a Request SOIF followed by the documents. It returns every
     * response SOIF, null when a response header carries rdm-error-message, and the list read so
     * far, possibly empty, on any exception. With a null list nothing is written and only the
     * response is read.
     */
    private synchronized List callServlet(List soifList, String op) {
        LinkedList retList = new LinkedList();
        try {
            URL url = new URL(SUBMIT_SERVLET_URL);
            HttpURLConnection conn =
            (HttpURLConnection) url.openConnection();
            // Output must be enabled before getOutputStream so the request can carry a body.
            conn.setDoOutput(true);
            conn.setDoInput(true);
            DataOutputStream outStream = null;
            if (soifList != null) {
                SOIFOutputStream sos = new SOIFOutputStream(conn.getOutputStream());

                conn.connect();
                SOIF hdr = new SOIF("RDMHEADER", "-");
                // Credentials go out only when both are non-empty, otherwise the header is sent
                // without them; both are null until readConfig has run, so open must come first.
                if (!ADMIN_DN.equals("") && !ADMIN_PASSWORD.equals("")) {
                    hdr.insert("rdm-user", ADMIN_DN);
                    hdr.insert("rdm-password", ADMIN_PASSWORD);
                }

                if (op != null && op.equals(GET)) {
                    hdr.insert("rdm-type", "rd-request");
                    hdr.insert("rdm-query-language", "search");
                    sos.write(hdr);
                    Log.info("[IMPSArchive] Written header " + hdr.getSchemaName());
                    Iterator itr = soifList.iterator();
                    while (itr.hasNext()) {
                        // Convert the SOIF into a query request
                        SOIF req = new SOIF("RDMQUERY", "-");
                        // Only each input SOIF's URL is used, as the query scope; its other
                        // attributes are ignored.
                        req.insert("scope", ((SOIF) itr.next()).getURL());
                        sos.write(req);
                        Log.info("[IMPSArchive] Written " + req);
                    }
                } else {
                    hdr.insert("rdm-type", "rd-submit-request");
                    sos.write(hdr);
                    Log.info("[IMPSArchive] Written header " + hdr.getSchemaName());

                    // Convert the SOIF into a normal updateable RD
                    SOIF req = new SOIF("Request", "-");
                    // One Request SOIF sets the operation for all the documents that follow it in
                    // the same stream.
                    req.insert("submit-type", "nonpersistent");

                    if (op != null && op.equals(DELETE)) {
                        req.insert("submit-operation", "delete");
                    } else {
                        req.insert("submit-operation", "update");
                    }
                    sos.write(req);
                    Log.info("[IMPSArchive] Written " + req);

                    // After a success, or with no backup file, the given SOIFs are sent. After a
                    // failure the temp copy is replayed instead. That copy holds every SOIF
                    // appended to the backup up to the latest snapshot, including the ones just
                    // added by submit, so documents that failed before are resent with the new
                    // ones. The same choice applies to removeacl and delete calls.
                    if (SUCCESSFUL_SUBMISSION || BACKUP_FILE == null) {
                        Iterator iter = soifList.iterator();
                        while (iter.hasNext()) {
                            SOIF soif = (SOIF) iter.next();
                            sos.write(soif);
                            Log.info("[IMPSArchive] Written " + soif);
                        }
                    } else {
                        Log.info("[IMPSArchive] Submitting the data from backup file "
                        + BACKUP_FILE);
                        SOIFInputStream sis =
                        new SOIFInputStream(BACKUP_FILE_TMP);
                        SOIF soif;
                        while ((soif = sis.readSOIF()) != null) {
                            sos.write(soif);
                            Log.info("[IMPSArchive] Written " + soif);
                        }
                    }
                }
                sos.close();
            }

            if (outStream != null)
                outStream.close();
            outStream = null;
            // wire portion
            SOIFInputStream sis = null;

            // Reading the input stream completes the request and starts parsing the server's reply
            // as a sequence of SOIFs.
            sis = new SOIFInputStream(conn.getInputStream());

            SOIF s;
            while ((s = sis.readSOIF()) != null) {
                // Only header SOIFs are checked for an error. The first one with an error message
                // ends the call, so SOIFs already collected are dropped and the backup is merged
                // back.
                if (s.getSchemaName().equalsIgnoreCase("RDMHEADER")) {
                    if (s.contains("rdm-error-message")) {
                        // SearchServer is not running/error in submission
                        Log.error("[IMPSArchive] Submit RD failed");
                        SUCCESSFUL_SUBMISSION = false;
                        if (BACKUP_FILE != null) {
                            restoreBackup();
                        }
                        return null;
                    }
                }
                // Any other SOIF, including an error-free header, marks success and deletes the
                // temp copy, since its contents were accepted; the SOIF is also added to the
                // result list.
                SUCCESSFUL_SUBMISSION = true;
                if (BACKUP_FILE != null) {
                    File f = new File(BACKUP_FILE_TMP);
                    if (f.exists()) {
                        f.delete();
                    }
                }
                retList.add(s);
            }
            sis.close();
            sis = null;
            return retList;
        } catch (java.net.ConnectException e) {
            Log.printStackTrace(e);
            // SearchServer is not running/error in submission
            SUCCESSFUL_SUBMISSION = false;
            restoreBackup();
            return retList;
        } catch (Exception e) {
            Log.printStackTrace(e);
            SUCCESSFUL_SUBMISSION = false;
            restoreBackup();
            return retList;
        }

    }

    /**
     * submit the dirty entries of the global buffer to the search server.
     * Finished entries are removed from the buffer once they are submitted.
     */
    public synchronized void submit() {
    	
    	PrintWriter os = null;
        // Start time for the duration logged at the end.
        long preSubmitTime = System.currentTimeMillis();
        LinkedList soifList = new LinkedList();
        Vector v = new Vector();
        
        try {
            Enumeration e = htArchiveData.keys();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                
                ArchiveData ad = (ArchiveData) htArchiveData.get(key);

                // Finished, clean entries leave the table here; the loop still handles the local
                // reference, but since it is clean nothing below submits it.
                if (ad.isFinished() && !ad.isDirty()) {
                    htArchiveData.remove(key);
                }

                // Only chat and conference entries are filtered by their archive flags here;
                // skipped entries stay dirty in the table.
                if (ad.getType() == ArchiveData.CHAT && !ARCHIVE_CHAT) {
                    continue;
                }

                if (ad.getType() == ArchiveData.CONFERENCE &&
                !ARCHIVE_CONFERENCE) {
                    continue;
                }

                // Entries without a start time, such as those built by getPollDataFromServer,
                // count as starting now, so their age is zero.
                Long st = (Long) ad.getAttribute(START_TIME);
                long startTime;
                if (st != null) {
                	startTime = st.longValue();
                } else {
                	startTime = System.currentTimeMillis();
                }

                // Clean poll entries older than MAX_WAIT_TIME milliseconds since their start are
                // evicted; with a limit of 600000, a poll started 700000 ms ago is removed.
                if (!ad.isDirty() && ad.getType() == ArchiveData.POLL) {
                    if ((System.currentTimeMillis() - startTime) > MAX_WAIT_TIME) {
                        if (htArchiveData.remove(key) != null) {
                            Log.info("[IMPSArchive] Removing the Poll data from the global buffer - " +
                            key);
                        }
                    }
                }

                if (ad.isDirty()) {
                	StringBuffer footer = new StringBuffer();
                    // The back and next links are consumed. Once removed, later submissions of the
                    // same entry carry no footer. With both set the footer is "<center><a
                    // href=B>%back%</a>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<a
                    // href=N>%next%</a></center>".
                    String back = (String) ad.getAttribute(BACK);
                    if (back != null) {
                    	footer.append("<a href=");
                    	footer.append(back);
                    	footer.append(">");
                    	footer.append("%back%");
                    	footer.append("</a>&nbsp;&nbsp;&nbsp;");
                    	ad.removeAttribute(BACK);
                    }
                    
                    String next = (String) ad.getAttribute(NEXT);
                    if (next != null) {
                    	footer.append("&nbsp;&nbsp;&nbsp;<a href=");
                    	footer.append(next);
                    	footer.append(">");
                    	footer.append("%next%");
                    	footer.append("</a>");
                    	ad.removeAttribute(NEXT);
                    }
                    
                    // Wrapping happens only when at least one link was added; an empty footer adds
                    // nothing to the full text. With only back set to B the footer is "<center><a
                    // href=B>%back%</a>&nbsp;&nbsp;&nbsp;</center>".
                    if (footer.length() > 0) {
                    	footer.replace(0, 0, "<center>");
                    	footer.append("</center>");
                    }
                    SOIF soif = toSOIF(ad, footer.toString());
                    if (soif == null)
                        continue;
                    soifList.add(soif);
                    // Each SOIF is appended to the backup before the send so a failed submission
                    // can be replayed; v keeps the keys so they can be cleared only after a
                    // success.
                    backup(soif);
                    v.add(key);
                }
            }

            // The removeacl and delete lists are sent only in rounds that had at least one dirty
            // entry.
            if (!soifList.isEmpty()) {
                synchronized (lock) {
                    // Snapshot step: the backup contents move into a fresh temp file, replacing
                    // the previous temp file, and the backup is deleted. SOIFs backed up during
                    // the call land in a new backup, which restoreBackup can merge after a
                    // failure.
                    if (BACKUP_FILE != null) {
                        byte[] b = FileUtility.readByte(BACKUP_FILE);
                        if (BACKUP_FILE_TMP != null) {
                            new File(BACKUP_FILE_TMP).delete();
                        }
                        BACKUP_FILE_TMP =
                        java.io.File.createTempFile("soif", null).getAbsolutePath();
                        FileUtility.writeByte(BACKUP_FILE_TMP, b, false);
                        new File(BACKUP_FILE).delete();
                    }
                }

                // The returned list is not used; the result is read from SUCCESSFUL_SUBMISSION.
                callServlet(soifList, null);

                // On success dirty flags are cleared and finished entries removed; on failure
                // entries stay dirty and are rebuilt on the next submit.
                if (SUCCESSFUL_SUBMISSION) {
                    for (int i = 0; i < v.size(); i++) {
                        String id = (String) v.get(i);
                        ArchiveData temp =
                        (ArchiveData) htArchiveData.get(id);
                        temp.setDirty(false);

                        if (temp.isFinished()) {
                            htArchiveData.remove(id);
                        }
                    }
                }

                // The shared flag is read again after each call, so each list is cleared only when
                // its own call succeeded.
                if (removeaclList.size() > 0) {
                    if (Log.dbgon()) {
                        Log.debug("[IMPSArchive] Calling servlet with removeacl command");
                    }

                    this.callServlet(removeaclList, REMOVE_ACL);
                    if (SUCCESSFUL_SUBMISSION) {
                        removeaclList = new LinkedList();
                    }
                }

                if (deleteList.size() > 0) {
                    if (Log.dbgon()) {
                        Log.debug("[IMPSArchive] Calling servlet with delete command");
                    }
                    this.callServlet(deleteList, DELETE);
                    if (SUCCESSFUL_SUBMISSION) {
                        removeaclList = new LinkedList();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the round with a warning; the timing line is still logged.
            Log.warning("[IMPSArchive] Failed to archive message " + e);
            Log.printStackTrace(e);
        }
        Log.info("[IMPSArchive] Total time required for submitting RD's is " +
        (System.currentTimeMillis() - preSubmitTime) + " msec");
    }

    /**
     * read the configurable items.
     */
    private void readConfig() {
        // Each iim_arch setting has a default, so a missing key falls back to the value given
        // here.
        ConfigReader cr = ServerUtility.getInstance().getConfigReader();
        DESCRIPTION =
        cr.getConfigValue("iim_arch.description.attr", "Description");
        FULLTEXT = cr.getConfigValue("iim_arch.full-text.attr", "Full-Text");
        KEYWORDS = cr.getConfigValue("iim_arch.keywords.attr", "Keywords");
        TITLE = cr.getConfigValue("iim_arch.title.attr", "Title");
        READACL = cr.getConfigValue("iim_arch.readacl.attr", "ReadACL");
        CLASSIFICATION =
        cr.getConfigValue("iim_arch.category.attr", "Classification");
        SUBMIT_SERVLET_URL = cr.getConfigValue("iim_arch.portal.search", "");
        // With no explicit submit URL, it is built from the server protocol, host and port system
        // properties plus the deploy uri and SUBMIT_SERVLET.
        if (SUBMIT_SERVLET_URL.equals("")) {
            String protocol =
            SystemProperties.get("com.meltatra.am.server.protocol");
            String host = SystemProperties.get("com.meltatra.am.server.host");
            String port = SystemProperties.get("com.meltatra.am.server.port");
            String uri =
            cr.getConfigValue("iim_arch.portal.deployuri", "/portal");
            SUBMIT_SERVLET_URL = protocol + "://" + host + ":" + port + uri +
            "/" + SUBMIT_SERVLET;
        }

        ADMIN_DN = cr.getConfigValue("iim_arch.portal.admindn", "");
        ADMIN_PASSWORD =
        cr.getConfigValue("iim_arch.portal.adminpassword", "");

        String provider =
        cr.getConfigValue("iim_arch.portal.channelname", "IMChannel");
        // A custom channel name changes only the provider in the link prefix used by
        // createArchiveData.
        if (!provider.equals("IMChannel")) {
            SEARCH_SERVLET = "dt?provider=" + provider +
            "&display=true&last=false";
        }

        // An empty path disables backup. A file already present at startup is treated as unsent,
        // so the flag starts false and the first submission replays its contents.
        BACKUP_FILE = cr.getConfigValue("iim_arch.backup_file", "");
        if (BACKUP_FILE.equals("")) {
            BACKUP_FILE = null;
        } else {
            if (new File(BACKUP_FILE).exists()) {
                SUCCESSFUL_SUBMISSION = false;
            } else {
                SUCCESSFUL_SUBMISSION = true;
            }
        }

        // An invalid value is logged and TEST keeps its current value.
        try {
            TEST = StringUtility.getBoolean(cr.getConfigValue("iim_arch.test",
            "false"));
        } catch (IllegalArgumentException e) {
            Log.error("[IMPSArchive] iim_arch.test contains invalid value");
        }
        // The test log is opened in append mode; if it cannot be opened, output goes to standard
        // out.
        String test_file = cr.getConfigValue("iim_arch.test_file", "");
        if (!test_file.equals("")) {
            try {
                psTest = new PrintStream(new FileOutputStream(test_file, true));
            } catch (FileNotFoundException e) {
                Log.info("[IMPSArchive] Test file not found");
                psTest = System.out;
            }
        }
    }

    /**
     * Expands % escapes in a category. %% gives %, %m or %M the month as 1 to 12, %d or %D the day
     * of month, and %y or %Y the year, each read from the current Calendar. An unknown escape is
     * kept as written and a trailing lone % is dropped. For example "a%%b" gives "a%b", "x%q"
     * stays "x%q" and "end%" gives "end".
     */
    private static String expandMacro(String macro) {
        char[] source = macro.toCharArray();
        StringBuffer dest = new StringBuffer();
        int j = 0;
        for (int i = 0; i < source.length; i++) {
            if (source[i] != '%') {
                dest.append(source[i]);
            } else {
                // Step past the % to read the escape letter; a % at the end of the input stops the
                // scan.
                i++;   
                if (i >= source.length) {
                    break;
                }
                char ch = source[i];
                switch (ch) {

                case '%':
                    dest.append('%');
                    break;
                case 'M':
                case 'm':
                    // Calendar months count from 0, so 1 is added; for example January, index 0,
                    // is written as 1, with no zero padding.
                    dest.append(Calendar.getInstance().get(Calendar.MONTH) + 1);
                    break;
                case 'D':
                case 'd':
                    dest.append(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
                    break;
                case 'Y':
                case 'y':
                    dest.append(Calendar.getInstance().get(Calendar.YEAR));
                    break;
                default:
                    dest.append("%");
                    dest.append(ch);
                    break;
                }
            }
        }
        return dest.toString();
    }

    /**
     * query the server. parse the response and return an ArchiveData object.
     * 
     * @param pollId
     *            poll id
     * @return the archived data for this poll id with the content set.
     */
    public ArchiveData getPollDataFromServer(String pollId) {
        // Queries the server with pollId as the scope. The first DOCUMENT in the reply becomes a
        // new POLL entry stored under pollId, replacing any existing one. The reply also holds
        // header SOIFs, hence the schema check.
        try {
            SOIF s = new SOIF("DOCUMENT", pollId);
            LinkedList list = new LinkedList();
            list.add(s);

            LinkedList soifList =
            (LinkedList) callServlet(list, GET);
            if (soifList == null) {
                return null;
            }

            for (int j = 0; j < soifList.size(); j++) {
                SOIF soif = (SOIF) soifList.get(j);

                if (soif.getSchemaName().equalsIgnoreCase("DOCUMENT")) {
                    ArchiveData ad =
                    new ArchiveData(pollId, ArchiveData.POLL);

                    ad.setAttribute(URL, soif.getURL());

                    // keep this object in the global buffer to monitor start
                    // time

                    htArchiveData.put(pollId, ad);

                    // Content comes from the attributes named by the configuration; any exception
                    // is logged and the method returns null.
                    ad.setHTML(new StringBuffer(soif.getValue(FULLTEXT)));
                    ad.setText(new StringBuffer(soif.getValue(DESCRIPTION)));
                    ad.setTitle(new StringBuffer(soif.getValue(TITLE)));
                    ad.setCategory(soif.getValue(CLASSIFICATION));
                    int i = 0;
                    String aclItem;
                    // ReadACL is multi-valued: values are read by index from 0 until getValue
                    // returns null.
                    while ((aclItem = soif.getValue(READACL, i++)) != null) {
                        ad.getAccessList().add(aclItem);
                    }
                    return ad;
                }
            }

        } catch (Exception e) {
            Log.warning("[IMPSArchive] Error parsing portal server search response: " +
            e.toString());
            Log.printStackTrace(e);
        }
        return null;
    }

    /**
     * this gets archive data of the requested id and type. Creates one if it
     * does not exist and create is set.
     * 
     * @param address
     *            session id
     * @param type
     *            one of ArchiveData constants
     * @param create
     *            creates if not found
     */
    public ArchiveData getArchiveData(String address, int type, boolean create) {
        // An existing entry is returned whatever type is passed; the type matters only when a new
        // entry is created.
        if (address == null) {
            return null;
        }

        ArchiveData ad = (ArchiveData) htArchiveData.get(address);

        if (ad == null) {
            if (create == false) {
                return null;
            }

            ad = createArchiveData(address, type);
            htArchiveData.put(address, ad);
        }

        return ad;
    }

    /**
     * Rolls a session onto a new document: a fresh entry with the same id and type but a new URL,
     * linked both ways to the old one and sharing its title, access list and participant count.
     * The old entry is marked finished and dirty, then submitted before the table is updated, so
     * it goes out with its next footer and, on success, leaves the table. The new entry is absent
     * from the table during that submit and only replaces the old one afterwards.
     */
    public ArchiveData createNextArchiveData(ArchiveData ad) {
        ArchiveData newad =
            createArchiveData(ad.getID(), ad.getType());
        ad.setAttribute(NEXT, newad.getAttribute(URL));
        newad.setAttribute(BACK, ad.getAttribute(URL));
        newad.setTitle(ad.getTitle());
        ad.setDirty(true);
        ad.setFinished(true);
        newad.setAccessList(ad.getAccessList());
        newad.setActiveParticipantCount(ad.getActiveParticipantCount());
        this.submit();
        htArchiveData.put(ad.getID(), newad);
        if (Log.dbgon()) {
            Log.debug("[IMPSArchive] created next RD: " +
            newad.getAttribute(URL));
        }
        return newad;
    }

    /**
     * The scope joins a type prefix, the id and the creation time. For example POLL with id p1 at
     * time 1000 gives scope "Poll.p1.1000" and url
     * "dt?provider=IMChannel&display=true&last=false&scope=Poll.p1.1000". Unknown types use the
     * bare id, and the scope is also added as the first keyword.
     */
    private ArchiveData createArchiveData(String id, int type) {
        ArchiveData ad = new ArchiveData(id, type);
        String scope = id;
        long startTime = System.currentTimeMillis();
        switch (type) {
        case ArchiveData.ALERT:
            scope = "Alert." + id + "." + startTime;
            break;
        case ArchiveData.CHAT:
            scope = id + "." + startTime;
            break;
        case ArchiveData.CONFERENCE:
            scope = id + "." + startTime;
            break;
        case ArchiveData.POLL:
            scope = "Poll." + id + "." + startTime;
            break;
        case ArchiveData.NEWS :
            scope = "News." + id + "." + startTime;
            break;
        case ArchiveData.POLL_REPLY:
            scope = "Poll.Reply." + id + "." + startTime;
            break;
        default:
        }
        ad.setAttribute(URL, SEARCH_SERVLET + "&scope=" + scope);
        ad.setAttribute(START_TIME, new Long(startTime));
        ad.getKeywords().add(scope);
        return ad;
    }

    /**
     * Resolves a uid to a distinguished name through NMS and falls back to the uid itself on a
     * null result or any exception.
     */
    private String getDN(String uid) {
        try {
            String dn = NMS.getDistinguishedName(uid);
            if (dn != null) {
                return dn;
            } else {
                return uid;
            }
        } catch (Exception e) {
            Log.printStackTrace(e);
            return uid;
        }
    }

    /**
     * convert ArchiveData into SOIF
     * 
     * @param ad
     *            the archive data
     * @return SOIF object for archive data
     */
    private SOIF toSOIF(ArchiveData ad, String footer) {
        SOIF soif = new SOIF("DOCUMENT", (String) ad.getAttribute(URL));
        soif.insert(TITLE, ad.getTitle().toString());
        soif.insert(DESCRIPTION, ad.getText().toString());
        StringBuffer fulltext = new StringBuffer(ad.getHTML().toString());

        if (footer != null) {
            fulltext.append(footer);
        }
        
        soif.insert(FULLTEXT, fulltext.toString());

        // Keywords are joined with commas and the title is added last; for keywords [s] and title
        // T the value is "s,T".
        String strKeyword = "";
        Iterator itr = ad.getKeywords().iterator();
        while (itr.hasNext()) {
            strKeyword += itr.next() + ",";
        }

        strKeyword = strKeyword + ad.getTitle().toString();

        soif.insert(KEYWORDS, strKeyword);

        // ReadACL is written unless the entry is a conference with an empty access list while
        // ADMIN_ONLY is off. In that case no read restriction goes with the document.
        if (ad.getType() != ArchiveData.CONFERENCE || ADMIN_ONLY ||
        !ad.getAccessList().isEmpty()) {

            // Admin DNs from the semicolon-separated ADMIN_DN_LIST take indexes from 0, and
            // access-list entries follow them as DNs; with "a;b" and access list [u], index 0 is
            // a, 1 is b and 2 is the DN of u.
            StringTokenizer st =
            new StringTokenizer(ADMIN_DN_LIST, ";");
            int count = 0;
            while (st.hasMoreTokens()) {
                String stracl = st.nextToken();
                soif.insert(READACL, stracl, count);
                count++;
            }

            if (!ADMIN_ONLY && !ad.getAccessList().isEmpty()) {
                for (int i = 0; i < ad.getAccessList().size(); i++) {
                    String stracl = (String) ad.getAccessList().get(i);
                    soif.insert(READACL, getDN(stracl), i + count);
                }
            }
        }

        // A null category is stored back on the entry as empty; only a non-empty category is
        // written, after macro expansion.
        if (ad.getCategory() == null) {
            ad.setCategory("");
        }
        if (!ad.getCategory().equals("")) {
            String str = expandMacro(ad.getCategory());
            soif.insert(CLASSIFICATION, str);
        }

        return soif;
    }

    /**
     * append the SOIF object for this archive data into the backup file
     * 
     * @param ad
     *            the archive data
     */
    public void backup(ArchiveData ad) {
        // Does nothing without a backup file. POLL_REPLY follows the poll flag, and types not
        // listed are always backed up.
        if (BACKUP_FILE == null) {
            return;
        }

        switch (ad.getType()) {
        case ArchiveData.ALERT:
            if (!ARCHIVE_ALERT) {
                return;
            }
            break;
        case ArchiveData.CHAT:
            if (!ARCHIVE_CHAT) {
                return;
            }
            break;
        case ArchiveData.CONFERENCE:
            if (!ARCHIVE_CONFERENCE) {
                return;
            }
            break;
        case ArchiveData.POLL:
            if (!ARCHIVE_POLL) {
                return;
            }
            break;

        case ArchiveData.NEWS :
            if (!ARCHIVE_NEWS) {
                return;
            }
            break;
        case ArchiveData.POLL_REPLY:
            if (ARCHIVE_POLL) {
                break;
            } else {
                return;
            }
        default:
        }

        try {
            // Backup copies are written without a footer; any failure is logged and not passed on.
            SOIF soif = toSOIF(ad, null);
            backup(soif);
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
    }

    /**
     * append the SOIF object into the backup file
     * 
     * @param soif
     *            the object to write to backup
     */
    private void backup(SOIF soif) {
        // Appends the serialized SOIF under the shared lock; IO errors are logged and not passed
        // on.
        if (BACKUP_FILE == null) {
            return;
        }

        synchronized (lock) {
            try {
                FileUtility.writeByte(BACKUP_FILE, soif.toByteArray(), true);
            } catch (IOException e) {
                Log.printStackTrace(e);
            }
        }
    }

    /**
     * transfer the data from backup to tmp file and vice-versa
     */
    public void restoreBackup() {
        // Merges after a failed send. Whatever reached the backup since the snapshot is appended
        // to the temp copy, and the temp copy then overwrites the backup. For example, temp
        // holding A,B and backup holding C leaves both holding A,B,C. Any step whose read returns
        // null is skipped.
        synchronized (lock) {
            byte[] b = FileUtility.readByte(BACKUP_FILE);
            if (b != null) {
                FileUtility.writeByte(BACKUP_FILE_TMP, b, true);
            }
            b = FileUtility.readByte(BACKUP_FILE_TMP);
            if (b != null) {
                FileUtility.writeByte(BACKUP_FILE, b, false);
            }
        }
    }

    /**
     * print data
     */
    private static void printTestData(String data, String op, String user) {
        // Writes the three arguments to psTest in parameter order, each between a start marker
        // line and an end marker line.
        psTest.println("---START OP---");
        psTest.println(data);
        psTest.println("---END OP---");
        psTest.println("---START USER---");
        psTest.println(op);
        psTest.println("---END USER---");
        psTest.println("---START DATA---");
        psTest.println(user);
        psTest.println("---END DATA---");
    }

    public void open() throws Exception {
        // The parent is opened first, then the configuration that the submit and backup methods
        // depend on is read.
        super.open();
        readConfig();
    }
}
