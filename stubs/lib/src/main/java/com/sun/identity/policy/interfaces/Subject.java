/*
 * Stand-in for the identity server's policy API (the identity server is an outside product; this
 * is not its code). Policies are the "policy" records of com.meltatra.am.sdk.IdentityStore.
 */
package com.sun.identity.policy.interfaces;

import java.util.Set;

/**
 * Who a policy applies to: a subject type (see SubjectTypeManager) and its values.
 */
public interface Subject {

    /**
     * Only getValues and setValues here; the identity server's Subject also declares isMember,
     * among others.
     */
    Set getValues();

    void setValues(Set values);
}
