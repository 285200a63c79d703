package com.sun.im.service;

import java.util.Collection;

/**
 * A named privacy list: the rules that block or allow traffic with other users.
 */
public interface PrivacyList {

    /**
     * The name of this privacy list.
     */
    String getName();

    /**
     * Creates a rule for a subject.
     * @param type what the subject is, e.g. "jid"
     * @param access 1 = deny, 2 = allow
     */
    PrivacyItem createPrivacyItem(String type, int access) throws CollaborationException;

    /**
     * Adds a rule made by createPrivacyItem to this list.
     */
    void addPrivacyItem(PrivacyItem item) throws CollaborationException;

    /**
     * Returns the list's PrivacyItems.
     */
    Collection getPrivacyItems();
}
