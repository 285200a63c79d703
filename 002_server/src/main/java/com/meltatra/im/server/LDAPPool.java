package com.meltatra.im.server;

import com.sun.im.provider.RealmException;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;

/**
 * A pool of JNDI connections to the directory the configuration names: iim_ldap.host
 * (host[:port]), iim_ldap.usessl, and the identity they bind with, iim_ldap.binddn and
 * iim_ldap.bindpassword (anonymous when no DN is set). A context taken with getContext goes
 * back with recycleContext, or with destroyContext when its connection failed.
 */
public class LDAPPool {

    private static LDAPPool _default;

    private Hashtable _env = new Hashtable();
    private String _bindDN;
    private String _bindPassword;
    private LinkedList _idle = new LinkedList();

    private LDAPPool(ServerConfig sc) {
        String host = sc.getSetting("iim_ldap.host", "");
        boolean ssl = sc.getBooleanValue("iim_ldap.usessl", false);
        _bindDN = sc.getSetting("iim_ldap.binddn");
        _bindPassword = sc.getSetting("iim_ldap.bindpassword", "");
        _env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        // SSL changes both the URL scheme and the security protocol. An empty host leaves the URL
        // with no host part.
        _env.put(Context.PROVIDER_URL, (ssl ? "ldaps://" : "ldap://") + host);
        if (ssl) {
            _env.put(Context.SECURITY_PROTOCOL, "ssl");
        }
        // A bind identity is set only for a non-empty DN. Otherwise the bind is anonymous and the
        // password is not used.
        if (_bindDN != null && _bindDN.length() > 0) {
            _env.put(Context.SECURITY_AUTHENTICATION, "simple");
            _env.put(Context.SECURITY_PRINCIPAL, _bindDN);
            _env.put(Context.SECURITY_CREDENTIALS, _bindPassword);
        }
    }

    /**
     * The pool of the server's directory, made on the first call from the server configuration.
     */
    public static synchronized LDAPPool getDefault() {
        // Made lazily under the class lock, so concurrent first callers share one pool.
        if (_default == null) {
            _default = new LDAPPool(ServerConfig.getServerConfig());
        }
        return _default;
    }

    public String getBindDN() {
        return _bindDN;
    }

    public String getBindPassword() {
        return _bindPassword;
    }

    /**
     * An idle connection, or a new one.
     * @exception RealmException if the directory cannot be reached or refuses the bind
     */
    public DirContext getContext() throws RealmException {
        // Only the list is locked, so opening a new connection does not block other callers. There
        // is no size limit; an idle context is handed out unchecked, and a stale one fails in the
        // caller.
        synchronized (_idle) {
            if (!_idle.isEmpty()) {
                return (DirContext) _idle.removeFirst();
            }
        }
        try {
            return new InitialDirContext(_env);
        } catch (NamingException e) {
            Log.error("[LDAPPool] cannot connect to " + _env.get(Context.PROVIDER_URL) + ": " + e);
            // The NamingException is wrapped so that callers see only RealmException.
            throw new RealmException(e);
        }
    }

    /**
     * Puts a context back for reuse; null is ignored.
     */
    public void recycleContext(DirContext dc) {
        if (dc != null) {
            synchronized (_idle) {
                _idle.addLast(dc);
            }
        }
    }

    /**
     * Closes a context whose connection failed; null is ignored.
     */
    public void destroyContext(DirContext dc) {
        if (dc != null) {
            try {
                // A failed close is ignored because the connection is being discarded anyway.
                dc.close();
            } catch (NamingException e) { }
        }
    }

    /**
     * Closes the idle connections. The pool stays usable.
     */
    public void close() {
        // The lock is held while each context closes, so getContext callers wait until all are
        // closed.
        synchronized (_idle) {
            while (!_idle.isEmpty()) {
                destroyContext((DirContext) _idle.removeFirst());
            }
        }
    }

    /**
     * All the attributes of an entry, null when there is no such entry.
     */
    public Attributes load(String dn) throws Exception {
        DirContext dc = getContext();
        try {
            return dc.getAttributes(dn);
        } catch (NameNotFoundException e) {
            // A missing entry leaves the connection healthy, so the finally block recycles it.
            return null;
        } catch (CommunicationException e) {
            destroyContext(dc);
            // Nulling dc keeps the finally block from returning a broken context to the pool.
            // Other naming errors still recycle it.
            dc = null;
            throw e;
        } finally {
            recycleContext(dc);
        }
    }

    /**
     * Replaces attributes of an entry. Each value of attrs is a String or a Set of values; an
     * empty Set removes the attribute.
     */
    public void save(String dn, Map attrs) throws Exception {
        ModificationItem[] mods = new ModificationItem[attrs.size()];
        int n = 0;
        for (Iterator i = attrs.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            Attribute a = new BasicAttribute((String) e.getKey());
            // An empty Set gives an attribute with no values, and replacing with no values removes
            // it. Example: {"mail": empty Set} deletes mail; {"cn": "A"} sets cn to A.
            if (e.getValue() instanceof Set) {
                for (Iterator v = ((Set) e.getValue()).iterator(); v.hasNext();) {
                    a.add(v.next());
                }
            } else {
                a.add(e.getValue());
            }
            // All replacements go in a single modifyAttributes call.
            mods[n++] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, a);
        }
        // The connection is taken only after the modifications are built, so a non-String key
        // fails before borrowing one.
        DirContext dc = getContext();
        try {
            dc.modifyAttributes(dn, mods);
        } catch (CommunicationException e) {
            destroyContext(dc);
            dc = null;
            throw e;
        } finally {
            recycleContext(dc);
        }
    }
}
