/*
 * Stand-in for the identity server's access-management SDK (the identity server is an outside
 * product; this is not its code).
 */
package com.meltatra.am.sdk;

import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * An entry under which users are made.
 */
public class AMPeopleContainer extends AMObject {

    AMPeopleContainer(SSOToken token, String dn) throws SSOException {
        super(token, dn);
    }

    /**
     * Makes one user "uid=<uid>,<this DN>" per key of the map (uid to its attributes, name to Set
     * of values), with the object classes of the given services (their "service" records).
     */
    public Set createUsers(Map users, Set services) throws AMException, SSOException {
        attributes();
        Set<String> classes = new LinkedHashSet<>();
        for (Object s : services) {
            Set<String> oc = IdentityStore.values("service", (String) s, "objectclass");
            if (oc == null) {
                throw new AMException("no service " + s);
            }
            classes.addAll(oc);
        }
        Set<AMUser> made = new LinkedHashSet<>();
        for (Iterator i = users.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            String udn = "uid=" + e.getKey() + "," + getDN();
            if (IdentityStore.get("dn", udn) != null) {
                throw new AMException(udn + " exists");
            }
            Map<String, Set<String>> a = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Iterator j = ((Map) e.getValue()).entrySet().iterator(); j.hasNext();) {
                Map.Entry v = (Map.Entry) j.next();
                a.computeIfAbsent((String) v.getKey(), k -> new LinkedHashSet<>()).addAll((Set) v.getValue());
            }
            a.computeIfAbsent("uid", k -> new LinkedHashSet<>()).add((String) e.getKey());
            a.computeIfAbsent("objectclass", k -> new LinkedHashSet<>()).addAll(classes);
            IdentityStore.put("dn", udn, lines(a));
            made.add(new AMUser(token, udn));
        }
        return made;
    }
}
