/*
 * Stand-in for the identity server's policy API (the identity server is an outside product; this
 * is not its code).
 */
package com.sun.identity.policy;

import com.meltatra.am.sdk.IdentityStore;
import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Decides a user's actions of one service from the stored policies: a rule counts when it is of
 * the service, its resource matches and a subject of its policy names the token's user. The values
 * that the counting rules give an action are joined; where they hold both "allow" and "deny",
 * "allow" wins (a grant adds to the defaults).
 */
public class PolicyEvaluator {

    /** The resource name that matches every resource. */
    private static final String ALL = "---ALL_RESOURCES---";

    private final String service;

    public PolicyEvaluator(String service) {
        this.service = service;
    }

    /**
     * The resources of the rules that apply to the token's user.
     */
    public Set getProtectedResourcesIgnoreConditions(SSOToken token, String resourceName) throws PolicyException, SSOException {
        Map<String, ProtectedResource> res = new LinkedHashMap<>();
        for (Rule r : rules(token, resourceName)) {
            res.putIfAbsent(r.getResourceName(), new ProtectedResource(r.getResourceName()));
        }
        return new LinkedHashSet<>(res.values());
    }

    /**
     * The values of the asked actions on the resource for the token's user.
     */
    public PolicyDecision getPolicyDecision(SSOToken token, String resourceName, Set actionNames, Map env)
        throws PolicyException, SSOException {
        // env is ignored here, unlike the identity server, which checks policy conditions against
        // it.
        PolicyDecision d = new PolicyDecision();
        for (Rule r : rules(token, resourceName)) {
            for (Object o : r.getActionValues().entrySet()) {
                Map.Entry e = (Map.Entry) o;
                String a = (String) e.getKey();
                if (actionNames == null || actionNames.contains(a)) {
                    ActionDecision ad = d.decisions.computeIfAbsent(a, k -> new ActionDecision(k, new LinkedHashSet()));
                    ad.getValues().addAll((Set) e.getValue());
                    if (ad.getValues().contains("allow")) {
                        ad.getValues().remove("deny");
                    }
                }
            }
        }
        return d;
    }

    private List<Rule> rules(SSOToken token, String resourceName) throws PolicyException, SSOException {
        PolicyManager.check(token);
        String user = token.getPrincipal().getName();
        List<Rule> l = new ArrayList<>();
        for (String n : IdentityStore.names("policy")) {
            Policy p = Policy.read(n);
            if (!p.appliesTo(user)) {
                continue;
            }
            for (Rule r : p.rules.values()) {
                String res = r.getResourceName();
                if (service.equalsIgnoreCase(r.getServiceTypeName())
                    && (ALL.equals(resourceName) || "*".equals(res) || res.equalsIgnoreCase(resourceName))) {
                    l.add(r);
                }
            }
        }
        return l;
    }
}
