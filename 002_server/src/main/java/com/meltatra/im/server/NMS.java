package com.meltatra.im.server;

import com.meltatra.im.server.jso.impl.ClusterNodeFactory;
import com.sun.im.provider.AccessControlList;
import com.sun.im.provider.ConfigReader;
import com.sun.im.provider.Realm;
import com.sun.im.provider.RealmException;
import com.sun.im.provider.ServerConference;
import com.sun.im.provider.ServerUtility;
import com.sun.im.service.CollaborationPrincipal;

import java.io.File;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.JSOImplementation;
import org.jabberstudio.jso.StreamDataFactory;

/**
 * The XMPP server: its start and shutdown, the running instance ({@link #get()}) that holds the
 * packet dispatchers, and the static facade the rest of the server reads (domain, directories,
 * remote sessions, monitor).
 */
public final class NMS {

    /** Domain this server hosts by default. */
    public static final String DOMAIN_NAME = "iim_server.domainname";
    /** Where user properties are kept: "ldap" (getPropStore() 1) or "file" (0). */
    public static final String PROPSTORE = "iim.userprops.store";
    /**
     * Fifteen minutes in milliseconds: 15 × 60 × 1000 = 900000. The counters are logged at this
     * period.
     */
    static final long STATS_PERIOD = 15 * 60 * 1000L;

    public static JSOImplementation jso = JSOImplementation.getInstance();

    static {
        // the cluster elements come back as their own classes when parsed or created
        new ClusterNodeFactory();
    }

    /**
     * Created during class initialisation; its dispatchers stay null until start() runs.
     */
    private static final NMS _server = new NMS();

    private static String _name;
    private static JID _jid;
    private static String _instanceDir;
    private static String _varDir;
    private static String _configDir;
    private static String _dbDir;
    private static String _logDir;
    private static int _propStore;
    private static MonitorInterface _monitor;
    private static final CapsResolver _caps = new CapsResolver();
    /** Routes to other servers and components, keyed on the lower-cased domain. */
    private static final Map _remoteSessions = new ConcurrentHashMap();
    /**
     * Ids are this prefix followed directly by the counter in hex, with no separator. The
     * counter's first value is 1, so with prefix "1a2b" the 255th id is "1a2bff". The prefix
     * changes on every run.
     */
    private static final String _idPrefix = Integer.toHexString(new Random().nextInt());
    private static final AtomicLong _idCounter = new AtomicLong();

    private ClientPacketDispatcher _clientDispatcher;
    private ComponentPacketDispatcher _componentDispatcher;
    private S2SPacketDispatcher _s2sDispatcher;
    /**
     * Volatile because shutdown runs on the shutdown-hook thread while other threads read
     * isRunning.
     */
    private volatile boolean _running = false;

    private NMS() {
    }

    public static NMS get() {
        return _server;
    }

    public ClientPacketDispatcher getClientPacketDispatcher() {
        return _clientDispatcher;
    }

    public ComponentPacketDispatcher getComponentPacketDispatcher() {
        return _componentDispatcher;
    }

    public S2SPacketDispatcher getS2SPacketDispatcher() {
        return _s2sDispatcher;
    }

    public boolean isRunning() {
        return _running;
    }

    /**
     * Mails a forwarded message from a user. The short form (pager, SMS) puts the subject in
     * front of the body and leaves the mail subject empty.
     */
    public void sendEmail(String subject, String body, BaseUser from, String to,
                          boolean shortForm, Locale lang) {
        if (body == null) return;  // a message without text (a form, a chat state) is not mailed
        String text = body;
        if (shortForm) {
            // With subject "Hi" and body "see you", the short form mails "Hi: see you" under an
            // empty subject.
            if (subject != null && subject.length() > 0) text = subject + ": " + body;
            subject = "";
        } else if (subject == null) {
            subject = "";
        }
        String fromAddress = from.getEmailAddress();
        // Without a mail address, the sender is given as uid@domain.
        if (fromAddress == null) fromAddress = from.getUID() + "@" + from.getDomainName();
        Email.send(fromAddress, from.getDisplayName(), to, subject, text, false,
                   lang != null ? lang.toString() : null);
    }

    public static String getName() {
        return _name;
    }

    public static JID getJID() {
        return _jid;
    }

    /** An id unique within this process, for packets and streams. */
    public static String getUniqueID() {
        return _idPrefix + Long.toHexString(_idCounter.incrementAndGet());
    }

    public static boolean isHostedDomain(JID jid) {
        return isHostedDomain(jid.getDomain());
    }

    public static boolean isHostedDomain(String domain) {
        return RealmManager.isHostedDomain(domain);
    }

    public static StreamDataFactory getDataFactory() {
        return jso.getDataFactory();
    }

    public static RemoteSession getRemoteSession(JID jid) {
        return jid == null ? null : getRemoteSession(jid.getDomain());
    }

    public static RemoteSession getRemoteSession(String domain) {
        // Keys are lower-cased on both store and lookup, so domains match in any case. A null
        // domain finds nothing.
        return domain == null ? null : (RemoteSession) _remoteSessions.get(domain.toLowerCase());
    }

    public static void addRemoteSession(String domain, RemoteSession session) {
        // Replaces any session already kept for that domain.
        _remoteSessions.put(domain.toLowerCase(), session);
    }

    public static void addRemoteSession(JID jid, RemoteSession session) {
        addRemoteSession(jid.getDomain(), session);
    }

    /** Iterates over the RemoteSession values. */
    public static Iterator remoteSessionsIterator() {
        // A ConcurrentHashMap iterator never throws on concurrent change. It may or may not show
        // sessions added meanwhile.
        return _remoteSessions.values().iterator();
    }

    public static int getPropStore() {
        return _propStore;
    }

    /** Null when monitoring is off. */
    public static MonitorInterface getMonitorInterface() {
        return _monitor;
    }

    public static String getConfigDir() {
        return _configDir;
    }

    public static String getDBDir() {
        return _dbDir;
    }

    public static String getLogDir() {
        return _logDir;
    }

    public static String getInstanceVarDir() {
        return _varDir;
    }

    public static CapsResolver getCapsResolver() {
        return _caps;
    }

    /** The directory entry of a user of the default domain, or null when there is none. */
    public static String getDistinguishedName(String uid) throws RealmException {
        CollaborationPrincipal p = RealmManager.getRealm().getPrincipal(
                RealmManager.getSearchBase(getName()), uid);
        // A principal that is not an IMPrincipal also gives null.
        return (p instanceof IMPrincipal) ? ((IMPrincipal) p).getDistinguishedName() : null;
    }

    /** The access list of a conference room, or null when the room does not exist. */
    public static AccessControlList getAccessControlList(String conferenceAddress) {
        ServerConference c = getConference(conferenceAddress);
        return c != null ? c.getAccessControlList() : null;
    }

    static ServerConference getConference(String address) {
        return GroupChatHandler.getGroupChat(new JID(address));
    }

    /** The text of an HTML document; line breaks and block ends become new lines. */
    public static String convertHTMLtoText(String html) throws Exception {
        final StringBuffer text = new StringBuffer();
        new ParserDelegator().parse(new StringReader(html), new HTMLEditorKit.ParserCallback() {
            public void handleText(char[] data, int pos) {
                text.append(data);
            }
            public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
                if (t.breaksFlow()) text.append('\n');
            }
            public void handleEndTag(HTML.Tag t, int pos) {
                if (t.isBlock()) text.append('\n');
            }
        }, true);
        // trim drops the new lines that the first and last blocks add at the ends.
        return text.toString().trim();
    }

    /**
     * Hands the providers the running server's configuration, realm and conferences.
     */
    static class Utility extends ServerUtility implements ServerUtility.ConferenceManager {
        public ConfigReader getConfigReader() {
            // ServerConfig must implement ConfigReader, or this cast throws.
            return (ConfigReader) ServerConfig.getServerConfig();
        }
        public Realm getRealm() {
            return RealmManager.getRealm();
        }
        public ServerUtility.ConferenceManager getConferenceManager() {
            return this;
        }
        public ServerConference getServerConference(String address) {
            return getConference(address);
        }
    }

    /**
     * Starts the server. The order matters: most classes read the configuration, the thread
     * pools, the monitor, the realm or the dispatchers in their static initialisers.
     */
    void start() throws Exception {
        ServerConfig sc = ServerConfig.getServerConfig();
        // Defaults: domain "localhost", instance dir "." and var dir "..". The log and db
        // directories are then ../log and ../db from the working directory.
        _name = sc.getSetting(DOMAIN_NAME, "localhost");
        _jid = new JID(_name);
        _instanceDir = sc.getSetting("iim.instancedir", ".");
        _varDir = sc.getSetting("iim.instancevardir", "..");
        _configDir = _instanceDir + File.separator + "config";
        _logDir = _varDir + File.separator + "log";
        _dbDir = _varDir + File.separator + "db";
        new File(_logDir).mkdirs();
        new File(_dbDir).mkdirs();
        // Any value other than "ldap", in any case, selects the file store.
        _propStore = "ldap".equalsIgnoreCase(sc.getSetting(PROPSTORE, "file")) ? 1 : 0;
        Log.notice("Starting server for domain " + _name);

        ThreadPoolManager.init();
        // The monitor must exist before the dispatchers and handlers load. Static initialisers
        // such as MessageHandler's read getMonitorInterface only once, and would otherwise stay
        // unmonitored.
        if (sc.getBooleanValue("iim_server.monitor.enable", false)) {
            _monitor = new MonitorImpl(_instanceDir, _name, sc.getSetting("iim_server.serverid", _name));
            _monitor.starting();
        }
        // Set before the realm and the dispatchers start, so providers called from here on can
        // reach configuration, realm and conferences.
        ServerUtility.setInstance(new Utility());

        RealmManager.init();
        SSO.init();

        _clientDispatcher = new ClientPacketDispatcher();
        _componentDispatcher = new ComponentPacketDispatcher();
        _s2sDispatcher = new S2SPacketDispatcher();

        XMPPComponent.init();
        S2SSession.init();

        Counters.add(Counters.CNT_SESSIONS);
        Counters.add(Counters.CNT_MESSAGES);
        Counters.add(Counters.CNT_PRESENCE);
        Counters.add(Counters.CNT_CHAT_ROOMS);
        Counters.add(Counters.CNT_CHAT_SUBSCRIPTIONS);
        Counters.add(Counters.CNT_SETTINGS);
        // The first log comes after one full period, not at start.
        ThreadPoolManager.schedule(new TimerTask() {
            public void run() {
                Counters.log(true);
            }
        }, STATS_PERIOD, STATS_PERIOD);

        NetworkAccessPoint.init();
        // The pools start before _running is set and the access points begin accepting, so the
        // first connection finds both ready.
        ThreadPoolManager.start();
        _running = true;
        NetworkAccessPoint.startAll();

        // Registered only after a successful start. A failed start exits from main without running
        // shutdown.
        Runtime.getRuntime().addShutdownHook(new Thread("NMS:shutdown") {
            public void run() {
                shutdown();
            }
        });
        if (_monitor != null) _monitor.running();
        Log.notice("Server started");
    }

    /** Closes the listeners and the links to other servers, then the realms. */
    void shutdown() {
        Log.notice("Stopping server");
        // isRunning turns false before anything is closed.
        _running = false;
        if (_monitor != null) _monitor.stopping();
        NetworkAccessPoint.stopAll();
        Iterator i = remoteSessionsIterator();
        while (i.hasNext()) {
            Object rs = i.next();
            // Only S2S sessions are closed here. Other remote sessions are not, and all entries
            // stay in the map.
            if (rs instanceof S2SSession) ((S2SSession) rs).close();
        }
        ThreadPoolManager.stop();
        // Realms are reset only after the thread pools have stopped.
        RealmManager.reset();
        if (_monitor != null) _monitor.stopped();
    }

    /**
     * Usage: NMS [-c iim.conf]; the default configuration is ../config/iim.conf.
     */
    public static void main(String[] args) {
        String configFile = "../config/iim.conf";
        for (int i = 0; i < args.length; i++) {
            // A trailing "-c" with no value is ignored and the default stays. When "-c" is given
            // twice, the last one wins.
            if (args[i].equals("-c") && i + 1 < args.length) {
                configFile = args[++i];
            }
        }
        // Configuration and log come before start, which reads both.
        ServerConfig.init(configFile);
        Log.init("iim_server");
        Log.notice("Loading configuration from " + configFile);
        try {
            get().start();
        } catch (Exception e) {
            Log.printStackTrace(e);
            Log.fatal("Server failed to start: " + e);
            // A failed start exits with status 1.
            System.exit(1);
        }
    }
}
