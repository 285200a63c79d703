/*
 * Stand-in for the identity server's policy API (the identity server is an outside product; this
 * is not its code). Policies are the "policy" records of com.meltatra.am.sdk.IdentityStore.
 */
package com.sun.identity.policy;

import com.sun.identity.policy.interfaces.Subject;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A subject of one of the types SubjectTypeManager knows.
 */
class TypedSubject implements Subject {

    final String type;
    private Set<String> values = new LinkedHashSet<>();

    TypedSubject(String type) {
        this.type = type;
    }

    public Set getValues() {
        return new LinkedHashSet<>(values);
    }

    public void setValues(Set values) {
        this.values = new LinkedHashSet<String>(values);
    }
}
