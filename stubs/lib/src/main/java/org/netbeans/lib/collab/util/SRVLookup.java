// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.util;

import java.net.InetSocketAddress;
import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * DNS SRV lookups through JNDI.
 */
public class SRVLookup {

    /**
     * The address of the XMPP server of a domain: the SRV record of _xmpp-server._tcp (then
     * _jabber._tcp) with the lowest priority, and the highest weight among those; without any,
     * the domain itself on port 5269.
     */
    public static InetSocketAddress XMPPServer(String domain) {
        InetSocketAddress isa = lookup("_xmpp-server._tcp." + domain);
        if (isa == null) isa = lookup("_jabber._tcp." + domain);
        return (isa != null) ? isa : new InetSocketAddress(domain, 5269);
    }

    private static InetSocketAddress lookup(String name) {
        Hashtable env = new Hashtable();
        env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
        try {
            DirContext ctx = new InitialDirContext(env);
            try {
                Attribute srv = ctx.getAttributes(name, new String[] {"SRV"}).get("SRV");
                if (srv == null) return null;
                String[] best = null;
                NamingEnumeration e = srv.getAll();
                while (e.hasMore()) {
                    // "priority weight port target"
                    String[] f = e.next().toString().trim().split("\\s+");
                    if (best == null || Long.parseLong(f[0]) < Long.parseLong(best[0])
                            || (f[0].equals(best[0]) && Long.parseLong(f[1]) > Long.parseLong(best[1]))) {
                        best = f;
                    }
                }
                if (best == null) return null;
                String host = best[3].endsWith(".") ? best[3].substring(0, best[3].length() - 1) : best[3];
                return new InetSocketAddress(host, Integer.parseInt(best[2]));
            } finally {
                ctx.close();
            }
        } catch (NamingException e) {
            return null;
        }
    }
}
