/*
 * Stand-in for the identity server's policy API (the identity server is an outside product; this
 * is not its code). Policies are the "policy" records of com.meltatra.am.sdk.IdentityStore.
 */
package com.sun.identity.policy;

import com.meltatra.am.sdk.IdentityStore;
import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;

/**
 * Reads and writes the stored policies, for the user of a valid token.
 */
public class PolicyManager {

    private final SSOToken token;

    public PolicyManager(SSOToken token) throws SSOException, PolicyException {
        check(token);
        this.token = token;
    }

    /**
     * A copy of the stored policy.
     */
    public Policy getPolicy(String name) throws PolicyException, SSOException {
        check(token);
        Policy p = Policy.read(name);
        if (p == null) {
            throw new PolicyException("no policy " + name);
        }
        return p;
    }

    /**
     * Stores the policy in place of the one of the same name.
     */
    public void replacePolicy(Policy policy) throws PolicyException, SSOException {
        check(token);
        IdentityStore.put("policy", policy.name, policy.lines());
    }

    public SubjectTypeManager getSubjectTypeManager() {
        return new SubjectTypeManager();
    }

    static void check(SSOToken token) throws SSOException {
        if (!SSOTokenManager.getInstance().isValidToken(token)) {
            throw new SSOException("invalid token");
        }
    }
}
