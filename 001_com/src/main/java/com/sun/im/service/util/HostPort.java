package com.sun.im.service.util;

/**
 * A "host[:port]" address with a default port; the library's HostPort.
 */
public class HostPort extends org.netbeans.lib.collab.util.HostPort {

    /**
     * A string without a port uses defaultPort.
     */
    public HostPort(String hostPort, int defaultPort) {
        super(hostPort, defaultPort);
    }
}
