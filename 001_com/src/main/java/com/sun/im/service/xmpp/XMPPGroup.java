/*
 * Adapts a library group to the com.sun.im.service CollaborationGroup interface. Every accessor
 * and setter forwards to the wrapped group with no conversion, and no exceptions are caught or
 * translated.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationGroup;
import com.sun.im.service.Delegation;

import java.util.Enumeration;
import java.util.Set;

public class XMPPGroup implements CollaborationGroup, Delegation {
    
    private org.netbeans.lib.collab.xmpp.XMPPGroup _group;

    public XMPPGroup(org.netbeans.lib.collab.xmpp.XMPPGroup group) {
        _group = group;
    }

    public Object getDelegatedObject() {
        return _group;
    }

    /**
     * Attribute sets pass between caller and library in both directions without being touched by
     * this adapter.
     */
    public Set getAttributeValues(String attributeName) {
        return _group.getAttributeValues(attributeName);
    }

    public String getDisplayName() {
        return _group.getDisplayName();
    }

    public String getDomainName() {
        return _group.getDomainName();
    }

    public String getName() {
        return _group.getName();
    }

    public String getProperty(String propName) {
        return _group.getProperty(propName);
    }

    public String getUID() {
        return _group.getUID();
    }

    public Enumeration propertyNames() {
        return _group.propertyNames();
    }

    public void setAttributeValues(String attributeName, Set values) {
        _group.setAttributeValues(attributeName, values);
    }

    public void setProperty(String attributeName, String attrValue) {
        _group.setProperty(attributeName, attrValue);
    }
}
