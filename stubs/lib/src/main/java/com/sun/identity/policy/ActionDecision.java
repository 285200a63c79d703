/*
 * Stand-in for the identity server's policy API (the identity server is an outside product; this
 * is not its code).
 */
package com.sun.identity.policy;

import java.util.Set;

/**
 * The values decided for one action.
 */
public class ActionDecision {

    private final String action;
    private final Set values;

    ActionDecision(String action, Set values) {
        this.action = action;
        this.values = values;
    }

    public String getActionName() {
        return action;
    }

    public Set getValues() {
        return values;
    }
}
