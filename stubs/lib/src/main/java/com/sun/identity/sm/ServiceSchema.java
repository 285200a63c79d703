/*
 * Stand-in for the identity server's service management API (the identity server is an outside
 * product; this is not its code). Services are the "service" records of
 * com.meltatra.am.sdk.IdentityStore: "version: V" lines, and one "attribute: TYPE name" line per
 * attribute of the schema of that type (USER, DYNAMIC, POLICY).
 */
package com.sun.identity.sm;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The attributes of one schema type of a service.
 */
public class ServiceSchema {

    private final Set<String> names;

    ServiceSchema(Set<String> names) {
        this.names = names;
    }

    /**
     * The attribute names (a new Set each time).
     */
    public Set getAttributeSchemaNames() {
        return new LinkedHashSet<>(names);
    }
}
