/*
 * Stand-in for the identity server's access-management SDK (the identity server is an outside
 * product; this is not its code).
 */
package com.meltatra.am.sdk;

import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A user entry.
 */
public class AMUser extends AMObject {

    AMUser(SSOToken token, String dn) throws SSOException {
        super(token, dn);
    }

    /**
     * The DNs of the roles (entries of class nsRoleDefinition) whose uniqueMember holds this user.
     */
    public Set getRoleDNs() throws AMException, SSOException {
        check(token);
        Set<String> roles = new LinkedHashSet<>();
        String me = IdentityStore.normalize(dn);
        for (String n : IdentityStore.names("dn")) {
            if (is(n, "nsRoleDefinition")
                && IdentityStore.values("dn", n, "uniqueMember").stream().anyMatch(m -> IdentityStore.normalize(m).equals(me))) {
                roles.add(n);
            }
        }
        return roles;
    }

    /**
     * The DN of the nearest organization above the user.
     */
    public String getOrganizationDN() throws AMException, SSOException {
        attributes();
        String org = null;
        for (String n : IdentityStore.names("dn")) {
            if (is(n, "organization") && below(dn, n) && (org == null || below(n, org))) {
                org = n;
            }
        }
        if (org == null) {
            throw new AMException("no organization above " + dn);
        }
        return org;
    }
}
