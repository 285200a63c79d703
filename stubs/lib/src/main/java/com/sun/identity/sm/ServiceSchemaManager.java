/*
 * Stand-in for the identity server's service management API (the identity server is an outside
 * product; this is not its code). Services are the "service" records of
 * com.meltatra.am.sdk.IdentityStore: "version: V" lines, and one "attribute: TYPE name" line per
 * attribute of the schema of that type (USER, DYNAMIC, POLICY).
 */
package com.sun.identity.sm;

import com.meltatra.am.sdk.IdentityStore;
import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The schemas of one version of a service.
 */
public class ServiceSchemaManager {

    private final String service;

    public ServiceSchemaManager(SSOToken token, String service, String version) throws SSOException, SMSException {
        Set versions = new ServiceManager(token).getServiceVersions(service);
        if (!versions.isEmpty() && !versions.contains(version)) {
            throw new SMSException("no version " + version + " of service " + service);
        }
        this.service = service;
    }

    public ServiceSchema getSchema(SchemaType type) throws SMSException {
        return new ServiceSchema(getServiceAttributeNames(type));
    }

    /**
     * The attribute names of the schema type.
     */
    public Set getServiceAttributeNames(SchemaType type) throws SMSException {
        Set<String> names = new LinkedHashSet<>();
        for (String a : IdentityStore.values("service", service, "attribute")) {
            String[] t = a.trim().split("\\s+", 2);
            if (t.length == 2 && t[0].equalsIgnoreCase(type.name())) {
                names.add(t[1]);
            }
        }
        return names;
    }
}
