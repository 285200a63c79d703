package com.sun.im.service;

/**
 * One rule of a privacy list.
 */
public interface PrivacyItem {

    /**
     * Returns the address the rule applies to.
     */
    String getSubject();

    /**
     * The address the rule applies to.
     */
    void setSubject(String subject);

    /**
     * Returns the bit mask of the stanza kinds the rule covers (2 = outgoing presence).
     */
    int getResource();

    /**
     * The same bit mask that getResource returns.
     */
    void setResource(int resource);

    /**
     * Returns 1 for deny, anything else allows.
     */
    int getAccess();
}
