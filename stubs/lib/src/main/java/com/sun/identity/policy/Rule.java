/*
 * Stand-in for the identity server's policy API (the identity server is an outside product; this
 * is not its code). Policies are the "policy" records of com.meltatra.am.sdk.IdentityStore.
 */
package com.sun.identity.policy;

import java.util.HashMap;
import java.util.Map;

/**
 * What a policy grants: the values of the actions of a service on a resource ("*" is every
 * resource).
 */
public class Rule {

    final String name;
    String service;
    String resource;
    private final Map actionValues;

    /**
     * @param actionValues action name to Set of values ("allow", "deny", ...)
     */
    public Rule(String name, String service, String resource, Map actionValues) {
        this.name = name;
        this.service = service;
        this.resource = resource;
        this.actionValues = actionValues != null ? actionValues : new HashMap();
    }

    /**
     * Action name to Set of values; changes go to this rule.
     */
    public Map getActionValues() {
        return actionValues;
    }

    public String getServiceTypeName() {
        return service;
    }

    public String getResourceName() {
        return resource;
    }

    public String toString() {
        return name + " " + service + " " + resource + " " + actionValues;
    }
}
