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
 * An organization entry (class organization).
 */
public class AMOrganization extends AMObject {

    AMOrganization(SSOToken token, String dn) throws SSOException {
        super(token, dn);
    }

    /**
     * The DNs of the roles below this organization whose naming value matches the pattern ('*'
     * matches any text, case is ignored): level 1 searches the entries just below, any other level
     * the whole subtree.
     */
    public Set searchRoles(String pattern, int level) throws AMException, SSOException {
        attributes();
        String regex = ("\\Q" + pattern.toLowerCase() + "\\E").replace("*", "\\E.*\\Q");
        int depth = IdentityStore.normalize(dn).split(",").length + 1;
        Set<String> roles = new LinkedHashSet<>();
        for (String n : IdentityStore.names("dn")) {
            String norm = IdentityStore.normalize(n);
            String rdn = norm.split(",")[0];
            if (is(n, "nsRoleDefinition") && below(n, dn) && (level != 1 || norm.split(",").length == depth)
                && rdn.substring(rdn.indexOf('=') + 1).matches(regex)) {
                roles.add(n);
            }
        }
        return roles;
    }
}
