/*
 * Stand-in for the identity server's service management API (the identity server is an outside
 * product; this is not its code). Services are the "service" records of
 * com.meltatra.am.sdk.IdentityStore: "version: V" lines, and one "attribute: TYPE name" line per
 * attribute of the schema of that type (USER, DYNAMIC, POLICY).
 */
package com.sun.identity.sm;

import com.meltatra.am.sdk.IdentityStore;
import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;

import java.util.Set;

/**
 * The registered services, for the user of a valid token.
 */
public class ServiceManager {

    public ServiceManager(SSOToken token) throws SSOException, SMSException {
        if (!SSOTokenManager.getInstance().isValidToken(token)) {
            throw new SSOException("invalid token");
        }
    }

    /**
     * The versions of the service.
     */
    public Set getServiceVersions(String service) throws SMSException, SSOException {
        Set<String> v = IdentityStore.values("service", service, "version");
        if (v == null) {
            throw new SMSException("no service " + service);
        }
        return v;
    }
}
