package com.meltatra.im.server;

import java.util.StringTokenizer;

import org.jabberstudio.jso.JID;

/**
 * The external components (jabber:component:accept) this server accepts. They are configured as
 * <pre>
 * iim_server.components=c1,c2
 * iim_server.component.c1.jid=conf.example.com          (default: the name, c1)
 * iim_server.component.c1.password=secret               (default: iim_server.components.password)
 * iim_server.component.c1.name / .type / .category      (disco identity)
 * iim_server.component.c1.autosubscribe=false
 * iim_server.component.c1.enable=true
 * </pre>
 * Each one becomes an XMPPComponentSession, which registers itself as the remote session of its
 * domain; a component logs in later with its handshake.
 */
public class XMPPComponent {
    private static final String COMPONENTS = "iim_server.components";
    private static final String DEFAULT_PASSWORD = "iim_server.components.password";
    private static final String PREFIX = "iim_server.component.";

    /**
     * Creates the session of every enabled component; a bad entry is logged and skipped.
     */
    static void init() {
        ServerConfig sc = ServerConfig.getServerConfig();
        String defaultPassword = sc.getSetting(DEFAULT_PASSWORD, "");
        // A missing or empty list configures nothing. Entries are split on commas and trimmed, so
        // "c1, c2" names c1 and c2.
        StringTokenizer st = new StringTokenizer(sc.getSetting(COMPONENTS, ""), ",");
        while (st.hasMoreTokens()) {
            String c = st.nextToken().trim();
            String p = PREFIX + c + ".";
            // Empty entries, as in "c1,,c2", are skipped, and so are entries with enable set to
            // false.
            if (c.length() == 0 || !sc.getBooleanValue(p + "enable", true))
                continue;
            try {
                // The session registers itself when it is constructed. The local variable is used
                // only for the log line.
                XMPPComponentSession cs = new XMPPComponentSession(
                        new JID(sc.getSetting(p + "jid", c)),
                        sc.getSetting(p + "password", defaultPassword),
                        sc.getSetting(p + "name", c),
                        sc.getSetting(p + "type", ""),
                        sc.getSetting(p + "category", ""),
                        sc.getBooleanValue(p + "autosubscribe", false));
                Log.info("[XMPPComponent] component " + cs.getJID() + " configured");
            } catch (Exception e) {
                Log.error("[XMPPComponent] cannot configure component " + c + ": " + e);
                Log.printStackTrace(e);
            }
        }
    }

    /**
     * @return the configured component of jid's domain, or null when there is none
     */
    public static XMPPComponentSession get(JID jid) {
        RemoteSession rs = NMS.getRemoteSession(jid);
        // A remote session of the domain that is not an XMPPComponentSession also gives null.
        return (rs instanceof XMPPComponentSession) ? (XMPPComponentSession) rs : null;
    }
}
