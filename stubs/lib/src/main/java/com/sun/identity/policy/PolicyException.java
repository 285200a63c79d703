/*
 * Stand-in for the identity server's policy API (the identity server is an outside product; this
 * is not its code). Policies are the "policy" records of com.meltatra.am.sdk.IdentityStore.
 */
package com.sun.identity.policy;

/**
 * A missing or already existing policy, rule or subject.
 */
public class PolicyException extends Exception {

    public PolicyException(String msg) {
        super(msg);
    }
}
