package com.sun.im.service;

import java.util.Collection;

/**
 * A directory group kept in the personal store.
 */
public interface PersonalGroup extends PersonalStoreEntry {

    /**
     * Returns the group's members.
     */
    Collection expand();

    String getDistinguishedName();

    void setDistinguishedName(String dn);

    /**
     * The group this entry refers to; expand() returns its members.
     */
    CollaborationGroup getGroup();
}
