/*
 * Stand-in for the identity server's policy API (the identity server is an outside product; this
 * is not its code). Policies are the "policy" records of com.meltatra.am.sdk.IdentityStore.
 */
package com.sun.identity.policy;

import com.sun.identity.policy.interfaces.Subject;

import java.util.Arrays;
import java.util.List;

/**
 * The subject types: AuthenticatedUsers (every logged-in user), LDAPUsers (the user DNs given),
 * LDAPRoles and LDAPGroups (the users listed in the uniqueMember attribute of the role or group
 * entries given).
 */
public class SubjectTypeManager {

    static final List<String> TYPES = Arrays.asList("AuthenticatedUsers", "LDAPUsers", "LDAPRoles", "LDAPGroups");

    SubjectTypeManager() {
    }

    /**
     * A new subject of the type, without values.
     */
    public Subject getSubject(String typeName) throws PolicyException {
        if (!TYPES.contains(typeName)) {
            throw new PolicyException("no subject type " + typeName);
        }
        return new TypedSubject(typeName);
    }

    public String getSubjectTypeName(Subject subject) {
        return ((TypedSubject) subject).type;
    }
}
