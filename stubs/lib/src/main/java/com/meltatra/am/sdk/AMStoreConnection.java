/*
 * Stand-in for the identity server's access-management SDK (the identity server is an outside
 * product; this is not its code).
 */
package com.meltatra.am.sdk;

import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;

import java.util.Set;

/**
 * The entry point to the store, for the user of a valid token.
 */
public class AMStoreConnection {

    private final SSOToken token;

    public AMStoreConnection(SSOToken token) throws SSOException {
        AMObject.check(token);
        this.token = token;
    }

    /**
     * The DN of an organization (class organization), below startDN when it is not null: "/" is the
     * topmost one, any other name is a domain, matched against the organizations'
     * sunPreferredDomain and associatedDomain.
     */
    public String getOrganizationDN(String domain, String startDN) throws AMException, SSOException {
        AMObject.check(token);
        String found = null;
        for (String n : IdentityStore.names("dn")) {
            if (!AMObject.is(n, "organization") || (startDN != null && !AMObject.below(n, startDN)
                && !IdentityStore.normalize(n).equals(IdentityStore.normalize(startDN)))) {
                continue;
            }
            if (domain.equals("/")) {
                if (found == null || n.split(",").length < found.split(",").length) {
                    found = n;
                }
            } else if (has(n, "sunPreferredDomain", domain) || has(n, "associatedDomain", domain)) {
                return n;
            }
        }
        if (found == null) {
            throw new AMException("no organization for " + domain);
        }
        return found;
    }

    private static boolean has(String dn, String attr, String value) {
        Set<String> s = IdentityStore.values("dn", dn, attr);
        return s != null && s.stream().anyMatch(value::equalsIgnoreCase);
    }

    public AMOrganization getOrganization(String dn) throws AMException, SSOException {
        return new AMOrganization(token, dn);
    }

    public AMRole getRole(String dn) throws AMException, SSOException {
        return new AMRole(token, dn);
    }

    public AMUser getUser(String dn) throws AMException, SSOException {
        return new AMUser(token, dn);
    }

    public AMPeopleContainer getPeopleContainer(String dn) throws AMException, SSOException {
        return new AMPeopleContainer(token, dn);
    }
}
