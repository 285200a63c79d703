package com.sun.im.service;

import java.util.Enumeration;
import java.util.Set;

/**
 * A user or group identity.
 */
public interface CollaborationPrincipal {

    /**
     * Returns the fully qualified uid, "user@domain".
     */
    String getUID();

    /**
     * Returns the local part of the uid.
     */
    String getName();

    String getDomainName();

    /**
     * A readable name, separate from the uid used for addressing.
     */
    String getDisplayName();

    /**
     * Single-valued properties; multi-valued attributes use the attribute methods below.
     */
    String getProperty(String name);

    void setProperty(String name, String value);

    Enumeration propertyNames();

    /**
     * Returns the values of a multi-valued attribute.
     */
    Set getAttributeValues(String name);

    void setAttributeValues(String name, Set values);
}
