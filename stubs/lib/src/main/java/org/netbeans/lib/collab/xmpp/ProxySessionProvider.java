// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.xmpp;

import org.jivesoftware.smack.proxy.ProxyInfo;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

/**
 * Opens sessions through the proxy the standard Java system properties name: a SOCKS 5 proxy
 * (socksProxyHost, socksProxyPort, default 1080), else an HTTP proxy reached with CONNECT
 * (https.proxyHost or http.proxyHost, with its port property, default 8080).
 */
public class ProxySessionProvider extends XMPPSessionProvider {

    public ProxySessionProvider() {
    }

    void configure(XMPPTCPConnectionConfiguration.Builder b) {
        String socks = System.getProperty("socksProxyHost");
        if (socks != null) {
            b.setProxyInfo(ProxyInfo.forSocks5Proxy(socks,
                    Integer.getInteger("socksProxyPort", 1080).intValue(), null, null));
            return;
        }
        String scheme = System.getProperty("https.proxyHost") != null ? "https" : "http";
        String host = System.getProperty(scheme + ".proxyHost");
        if (host != null) {
            b.setProxyInfo(ProxyInfo.forHttpProxy(host,
                    Integer.getInteger(scheme + ".proxyPort", 8080).intValue(), null, null));
        }
    }
}
