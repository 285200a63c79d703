/*
 * Stand-in for the identity server's service management API (the identity server is an outside
 * product; this is not its code). Services are the "service" records of
 * com.meltatra.am.sdk.IdentityStore: "version: V" lines, and one "attribute: TYPE name" line per
 * attribute of the schema of that type (USER, DYNAMIC, POLICY).
 */
package com.sun.identity.sm;

/**
 * The kinds of attribute schema of a service.
 */
public enum SchemaType {
    /**
     * Only USER, DYNAMIC and POLICY here, unlike the identity server's SchemaType, which also has
     * GLOBAL and ORGANIZATION.
     */
    USER, DYNAMIC, POLICY
}
