/*
 * Wraps a library privacy item, forwarding reads and writes of subject and resource to it.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.Delegation;
import com.sun.im.service.PrivacyItem;

/**
 * Adapter over a library privacy rule.
 */
public class XMPPPrivacyItem implements PrivacyItem, Delegation {

    private org.netbeans.lib.collab.xmpp.XMPPPrivacyItem _item;

    public XMPPPrivacyItem(org.netbeans.lib.collab.xmpp.XMPPPrivacyItem item) {
        _item = item;
    }

    public Object getDelegatedObject() {
        return _item;
    }

    public String getSubject() {
        return _item.getSubject();
    }

    public void setSubject(String subject) {
        _item.setSubject(subject);
    }

    public int getResource() {
        return _item.getResource();
    }

    public void setResource(int resource) {
        _item.setResource(resource);
    }

    public int getAccess() {
        // Access can be read, but this adapter has no setter for it, so it keeps whatever the
        // library item holds.
        return _item.getAccess();
    }
}
