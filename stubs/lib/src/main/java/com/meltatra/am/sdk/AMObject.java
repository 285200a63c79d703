/*
 * Stand-in for the identity server's access-management SDK (the identity server is an outside
 * product; this is not its code). Its objects are the "dn" entries of IdentityStore.
 */
package com.meltatra.am.sdk;

import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * An entry of the store, read and written with the rights of a valid token. Attribute names
 * ignore case.
 */
public abstract class AMObject {

    final SSOToken token;
    final String dn;
    private final Map<String, Set<String>> changes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    AMObject(SSOToken token, String dn) throws SSOException {
        check(token);
        this.token = token;
        this.dn = dn;
    }

    public String getDN() {
        String n = IdentityStore.getName("dn", dn);
        return n != null ? n : dn;
    }

    /**
     * The first value of the attribute, or null.
     */
    public String getStringAttribute(String name) throws AMException, SSOException {
        Set<String> s = attributes().get(name);
        return s == null || s.isEmpty() ? null : s.iterator().next();
    }

    /**
     * The values of the attribute (empty when it has none).
     */
    public Set getAttribute(String name) throws AMException, SSOException {
        Set<String> s = attributes().get(name);
        return s == null ? new LinkedHashSet<String>() : s;
    }

    /**
     * The named attributes that the entry has (all of them for null), name to Set of values.
     */
    public Map getAttributes(Set names) throws AMException, SSOException {
        Map<String, Set<String>> m = new HashMap<>();
        for (Map.Entry<String, Set<String>> e : attributes().entrySet()) {
            if (names == null || names.stream().anyMatch(n -> e.getKey().equalsIgnoreCase((String) n))) {
                m.put(e.getKey(), e.getValue());
            }
        }
        return m;
    }

    /**
     * Sets attributes (name to Set of values, an empty Set removes) for the next store().
     */
    public void setAttributes(Map attrs) throws AMException, SSOException {
        for (Iterator i = attrs.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            changes.put((String) e.getKey(), new LinkedHashSet<String>((Set) e.getValue()));
        }
    }

    /**
     * Writes the attributes set since the last store().
     */
    public void store() throws AMException, SSOException {
        Map<String, Set<String>> a = attributes();
        a.putAll(changes);
        IdentityStore.put("dn", dn, lines(a));
        changes.clear();
    }

    /**
     * Removes the entry, and the entries below it when recursive (else they must not exist).
     */
    public void delete(boolean recursive) throws AMException, SSOException {
        attributes();
        String suffix = "," + IdentityStore.normalize(dn);
        for (String n : IdentityStore.names("dn")) {
            if (IdentityStore.normalize(n).endsWith(suffix)) {
                if (!recursive) {
                    throw new AMException(dn + " has entries below it");
                }
                IdentityStore.put("dn", n, null);
            }
        }
        IdentityStore.put("dn", dn, null);
    }

    /** The entry's attributes, name to values. */
    Map<String, Set<String>> attributes() throws AMException, SSOException {
        check(token);
        List<String[]> lines = IdentityStore.get("dn", dn);
        if (lines == null) {
            throw new AMException("no entry " + dn);
        }
        Map<String, Set<String>> m = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String[] l : lines) {
            m.computeIfAbsent(l[0], k -> new LinkedHashSet<>()).add(l[1]);
        }
        return m;
    }

    static List<String[]> lines(Map<String, Set<String>> attrs) {
        List<String[]> l = new ArrayList<>();
        for (Map.Entry<String, Set<String>> e : attrs.entrySet()) {
            for (String v : e.getValue()) {
                l.add(new String[] {e.getKey(), v});
            }
        }
        return l;
    }

    static void check(SSOToken token) throws SSOException {
        if (!SSOTokenManager.getInstance().isValidToken(token)) {
            throw new SSOException("invalid token");
        }
    }

    /** True when the entry's objectclass holds the class. */
    static boolean is(String dn, String objectClass) {
        Set<String> oc = IdentityStore.values("dn", dn, "objectclass");
        return oc != null && oc.stream().anyMatch(objectClass::equalsIgnoreCase);
    }

    /** True when dn is below base. */
    static boolean below(String dn, String base) {
        return IdentityStore.normalize(dn).endsWith("," + IdentityStore.normalize(base));
    }
}
