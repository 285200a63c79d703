package com.sun.im.provider;

import java.util.Enumeration;

/**
 * Who may access a destination (for example a conference room), and at which level.
 */
public interface AccessControlList {

    /**
     * @return the access level of subjects not listed
     */
    public int getDefaultAccess();

    /**
     * @return the entries, as AccessControlItem
     */
    public Enumeration getAccessControlItems();
}
