package com.meltatra.im.server;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.netbeans.lib.collab.CollaborationException;
import org.netbeans.lib.collab.CollaborationSessionListener;
import org.netbeans.lib.collab.NotificationService;
import org.netbeans.lib.collab.util.HostPort;
import org.netbeans.lib.collab.xmpp.XMPPComponentSessionProvider;
import org.netbeans.lib.collab.xmpp.XMPPSession;

/**
 * The calendar agent (agent-calendar): a program of its own that takes the calendar server's
 * notifications from the topics of a JMS broker and hands them to the IM server as messages to
 * the calendar owners. It logs in to the IM server as the external component "agent-calendar"
 * and reads the server's configuration file:
 * <pre>
 * iim_server.domainname                          domain of the calendar owners' addresses
 * iim_server.component.agent-calendar.jid        component address (default agent-calendar.&lt;server host&gt;)
 * iim_server.component.agent-calendar.password   its secret (default iim_server.components.password)
 * iim_agent.agent-calendar.server                host:port of the IM server (localhost:5222)
 * iim_agent.agent-calendar.broker                broker URL (tcp://127.0.0.1:61616)
 * iim_agent.agent-calendar.topics                topics to subscribe, comma separated (calendar.alarm)
 * iim_agent.agent-calendar.topic.&lt;topic&gt;.param    originator=...&amp;eventtype=... for that topic
 * </pre>
 */
public class JMSManager implements CollaborationSessionListener {

    static final String PREFIX = "iim_agent.agent-calendar.";
    static final String COMPONENT = "iim_server.component.agent-calendar.";

    /**
     * Made when the class loads; every caller shares this one instance.
     */
    private static final JMSManager _manager = new JMSManager();

    private String _domain;
    private HostPort _server;
    private String _jid;
    private String _password;
    private XMPPSession _session;
    private NotificationService _notificationService;
    private JMSCalendarMessageListener _listener;

    private JMSManager() {
    }

    public static JMSManager getInstance() {
        return _manager;
    }

    public String getServerDomainName() {
        return _domain;
    }

    public HostPort getServerHostPort() {
        return _server;
    }

    /**
     * The notification service of the IM session, logging in again when the session was lost;
     * null when the server cannot be reached.
     */
    public synchronized NotificationService getNotificationService() {
        // A null service means not logged in. A failed login leaves it null, so the next call
        // tries again.
        if (_notificationService == null) {
            try {
                _session = new XMPPComponentSessionProvider().getSession(_server.toString(), _jid, _password, this);
                _notificationService = _session.getNotificationService();
                Log.info("[JMSManager] logged in to " + _server + " as " + _jid);
            } catch (CollaborationException e) {
                Log.error("[JMSManager] cannot log in to " + _server + " as " + _jid + ": " + e);
                // Cleared as well because the session may already be set when
                // getNotificationService throws.
                _session = null;
            }
        }
        return _notificationService;
    }

    /**
     * The IM session failed: the next notification logs in again.
     */
    public synchronized void onError(CollaborationException e) {
        Log.warning("[JMSManager] IM session lost: " + e);
        _session = null;
        // Clearing the service is what makes the next getNotificationService log in again.
        _notificationService = null;
    }

    /**
     * Reads the configuration, logs in to the IM server and subscribes the calendar topics.
     */
    void start() throws Exception {
        ServerConfig sc = ServerConfig.getServerConfig();
        _domain = sc.getSetting(NMS.DOMAIN_NAME, "localhost");
        // 5222 is passed as the port to go with a setting that names no port.
        _server = new HostPort(sc.getSetting(PREFIX + "server", "localhost:5222"), 5222);
        // The default follows the server host; for example, localhost:5222 gives
        // agent-calendar.localhost.
        _jid = sc.getSetting(COMPONENT + "jid", "agent-calendar." + _server.getHostName());
        // Falls back to the shared components password, then to the empty string.
        _password = sc.getSetting(COMPONENT + "password", sc.getSetting("iim_server.components.password", ""));
        // A failed login here is only logged. Startup goes on and the first notification retries
        // it.
        getNotificationService();

        Map topics = new HashMap();
        StringTokenizer st = new StringTokenizer(sc.getSetting(PREFIX + "topics", "calendar.alarm"), ", \t");
        while (st.hasMoreTokens()) {
            String topic = st.nextToken();
            topics.put(topic, sc.getSetting(PREFIX + "topic." + topic + ".param"));
        }
        _listener = new JMSCalendarMessageListener(sc.getSetting(PREFIX + "broker", "tcp://127.0.0.1:61616"), topics);
        // A broker failure here throws out of start, so main exits with status 1. Later failures
        // reconnect instead.
        _listener.connect();
        Log.notice("[JMSManager] calendar agent started, topics " + topics.keySet());
    }

    /**
     * Usage: JMSManager [-c iim.conf]; the default configuration is ../config/iim.conf.
     */
    public static void main(String[] args) {
        String configFile = "../config/iim.conf";
        for (int i = 0; i < args.length; i++) {
            // A trailing "-c" with no file is ignored, a later -c wins, and any other argument is
            // ignored.
            if (args[i].equals("-c") && i + 1 < args.length) {
                configFile = args[++i];
            }
        }
        // The configuration is loaded before Log.init because Log.init reads its level and file
        // from it.
        ServerConfig.init(configFile);
        Log.init("iim_agent");
        Log.notice("Loading configuration from " + configFile);
        try {
            getInstance().start();
        } catch (Exception e) {
            Log.printStackTrace(e);
            Log.fatal("Calendar agent failed to start: " + e);
            System.exit(1);
        }
    }
}
