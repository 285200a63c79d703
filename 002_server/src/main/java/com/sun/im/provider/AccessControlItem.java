package com.sun.im.provider;

/**
 * One entry of an AccessControlList. Two items are equal when they name the same subject uid.
 */
public class AccessControlItem {

    public String subjectUID;
    public String subjectDistinguishedName;
    public int access;

    /**
     * Only subjectUID counts: items that differ in name or access level are equal, and two null
     * uids match.
     */
    public boolean equals(Object o) {
        if (!(o instanceof AccessControlItem)) {
            return false;
        }
        String uid = ((AccessControlItem) o).subjectUID;
        return subjectUID == null ? uid == null : subjectUID.equals(uid);
    }

    public int hashCode() {
        return subjectUID == null ? 0 : subjectUID.hashCode();
    }
}
