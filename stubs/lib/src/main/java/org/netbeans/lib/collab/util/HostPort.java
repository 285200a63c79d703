// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A "host:port", "host" or "port" string, with a default port. No host (or "*") means every local
 * address when binding.
 */
public class HostPort {

    private String _host;
    private int _port;

    public HostPort(String s, int defaultPort) {
        _port = defaultPort;
        s = (s == null) ? "" : s.trim();
        int colon = s.lastIndexOf(':');
        if (colon >= 0) {
            _host = s.substring(0, colon);
            _port = Integer.parseInt(s.substring(colon + 1).trim());
        } else if (s.length() > 0 && s.chars().allMatch(Character::isDigit)) {
            _port = Integer.parseInt(s);
        } else {
            _host = s;
        }
        if (_host != null && (_host.length() == 0 || _host.equals("*"))) {
            _host = null;
        }
    }

    /** The host name, or null when none was given. */
    public String getHostName() {
        return _host;
    }

    /** The host's address, or null (the wildcard address) when none was given. */
    public InetAddress getHost() throws UnknownHostException {
        return (_host == null) ? null : InetAddress.getByName(_host);
    }

    public int getPort() {
        return _port;
    }

    public String toString() {
        return (_host == null ? "*" : _host) + ":" + _port;
    }
}
