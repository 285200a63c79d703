/*
 * Wraps a library principal and forwards every identity, property and attribute call to it.
 * Equality and hashing follow the library principal, so two adapters over equal principals act as
 * one key in hash-based collections.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Delegation;

import java.util.Enumeration;
import java.util.Set;

/**
 * Adapter over a library principal; two adapters of equal principals are equal.
 */
public class XMPPPrincipal implements CollaborationPrincipal, Delegation {

    private org.netbeans.lib.collab.xmpp.XMPPPrincipal _p;

    public XMPPPrincipal(org.netbeans.lib.collab.xmpp.XMPPPrincipal p) {
        _p = p;
    }

    public Object getDelegatedObject() {
        return _p;
    }

    public String getUID() {
        return _p.getUID();
    }

    public String getName() {
        return _p.getName();
    }

    public String getDomainName() {
        return _p.getDomainName();
    }

    public String getDisplayName() {
        return _p.getDisplayName();
    }

    public String getProperty(String name) {
        return _p.getProperty(name);
    }

    public void setProperty(String name, String value) {
        _p.setProperty(name, value);
    }

    public Enumeration propertyNames() {
        return _p.propertyNames();
    }

    public Set getAttributeValues(String name) {
        return _p.getAttributeValues(name);
    }

    public void setAttributeValues(String name, Set values) {
        _p.setAttributeValues(name, values);
    }

    public boolean equals(Object o) {
        // True only for another XMPPPrincipal, subclasses included, whose library principal equals
        // this one; null gives false.
        return o instanceof XMPPPrincipal && _p.equals(((XMPPPrincipal) o)._p);
    }

    public int hashCode() {
        // Uses the library principal's hash, so adapters that are equal hash equally, as equals
        // requires.
        return _p.hashCode();
    }
}
