/*
 * Stand-in for the identity server's access-management SDK (the identity server is an outside
 * product; this is not its code).
 */
package com.meltatra.am.sdk;

import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A role entry; its members are the DNs in its uniqueMember attribute.
 */
public class AMRole extends AMObject {

    AMRole(SSOToken token, String dn) throws SSOException {
        super(token, dn);
    }

    public Set getUserDNs() throws AMException, SSOException {
        return getAttribute("uniqueMember");
    }

    /**
     * Adds the users (DNs) to the role at once.
     */
    public void addUsers(Set users) throws AMException, SSOException {
        Map<String, Set<String>> a = attributes();
        Set<String> members = a.computeIfAbsent("uniqueMember", k -> new LinkedHashSet<>());
        for (Object u : users) {
            String dn = (String) u;
            if (members.stream().noneMatch(m -> IdentityStore.normalize(m).equals(IdentityStore.normalize(dn)))) {
                members.add(dn);
            }
        }
        IdentityStore.put("dn", dn, lines(a));
    }
}
