/*
 * Stand-in for the identity server's policy API (the identity server is an outside product; this
 * is not its code).
 */
package com.sun.identity.policy;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The decisions for the actions asked, by action name.
 */
public class PolicyDecision {

    final Map<String, ActionDecision> decisions = new LinkedHashMap<>();

    PolicyDecision() {
    }

    /**
     * Action name to ActionDecision, for each action that a rule gives a value.
     */
    public Map getActionDecisions() {
        return decisions;
    }
}
