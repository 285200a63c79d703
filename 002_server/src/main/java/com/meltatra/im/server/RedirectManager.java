package com.meltatra.im.server;

import com.meltatra.im.server.redirect.HostHealthChecker;
import com.meltatra.im.server.redirect.HostInfo;
import com.sun.im.provider.Redirector;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Iterator;
import java.util.List;

import org.jabberstudio.jso.JID;

/**
 * Sends a user who logs in here to the server of his partition. On with
 * iim_server.redirect.enable=true; the partition of each user comes from DatabaseRedirector.
 */
class RedirectManager {
    private static final String ENABLE = "iim_server.redirect.enable";

    private static Redirector _redirector;

    static {
        // Read once when the class loads; changing the setting later has no effect.
        if (ServerConfig.getServerConfig().getBooleanValue(ENABLE, false)) {
            try {
                _redirector = new DatabaseRedirector();
            } catch (Exception e) {
                // On failure _redirector stays null, and redirected() then keeps every user here.
                Log.error("[RedirectManager] redirect is off: " + e);
                Log.printStackTrace(e);
            }
        }
    }

    /**
     * Asks the redirector where the user belongs. A user of a partition this server serves stays;
     * otherwise the first host of the partition that is alive gets him: a client is told with a
     * see-other-host stream error, a component with an error packet for the request.
     *
     * @return true when the user was sent elsewhere, so the caller sends nothing more
     */
    static boolean redirected(StreamEndPoint ep, JID user, String requestId) {
        if (_redirector == null || user == null)
            return false;
        List hosts = _redirector.getOtherHost(ep.getClientAddress(), user.getNode(), user.getDomain());
        // Null means this server keeps the user.
        if (hosts == null)
            return false;
        for (Iterator i = hosts.iterator(); i.hasNext();) {
            String host = (String) i.next();
            // Hosts are tried in list order. Reaching this server first keeps the user here even
            // if later hosts are alive, while a dead host before it is skipped.
            if (isLocal(new HostInfo(host.trim())))
                return false;
            if (HostHealthChecker.hostAlive(host, user)) {
                Log.info("[RedirectManager] redirecting " + user + " to " + host);
                // Components get an error packet for their request instead of a stream error that
                // would end their stream.
                if (ep instanceof XMPPComponentSession) {
                    ep.send(GatewayedEndPoint.createErrorPacket(ep.getDataFactory(),
                            "see-other-host", null, host, user, requestId));
                } else {
                    ep.sendStreamError("see-other-host", null, host);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * True when host names an address of this machine and a port this server listens on.
     */
    private static boolean isLocal(HostInfo host) {
        try {
            InetAddress a = InetAddress.getByName(host.getHost());
            // A loopback address always counts as this machine. Any other address must belong to
            // one of its interfaces.
            if (!a.isLoopbackAddress() && NetworkInterface.getByInetAddress(a) == null)
                return false;
        } catch (Exception e) {
            // A host that does not resolve is treated as remote.
            return false;
        }
        for (Iterator i = NetworkAccessPoint.list().iterator(); i.hasNext();) {
            // Any listening port matches; the port is not tied to the address.
            if (((NetworkAccessPoint) i.next()).getPort() == host.getPort())
                return true;
        }
        return false;
    }
}
