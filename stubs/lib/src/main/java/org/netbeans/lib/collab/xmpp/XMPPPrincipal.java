// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.xmpp;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.netbeans.lib.collab.CollaborationPrincipal;

/**
 * A user known by its bare JID ("user@domain"), with a display name, properties and multi-valued
 * attributes kept on the client. Two principals with the same uid are equal.
 */
public class XMPPPrincipal implements CollaborationPrincipal {

    private final String _uid;
    private String _displayName;
    private final Properties _properties = new Properties();
    private final Map _attributes = new HashMap();

    public XMPPPrincipal(String uid, String displayName) {
        _uid = uid;
        _displayName = displayName;
    }

    public String getUID() {
        return _uid;
    }

    /**
     * Returns the local part of the uid.
     */
    public String getName() {
        int at = _uid.indexOf('@');
        return at < 0 ? _uid : _uid.substring(0, at);
    }

    public String getDomainName() {
        int at = _uid.indexOf('@');
        return at < 0 ? null : _uid.substring(at + 1);
    }

    /**
     * Returns the display name, by default the local part.
     */
    public String getDisplayName() {
        return _displayName != null ? _displayName : getName();
    }

    public String getProperty(String name) {
        return _properties.getProperty(name);
    }

    public void setProperty(String name, String value) {
        _properties.setProperty(name, value);
    }

    public Enumeration propertyNames() {
        return _properties.propertyNames();
    }

    public Set getAttributeValues(String name) {
        return (Set) _attributes.get(name);
    }

    public void setAttributeValues(String name, Set values) {
        _attributes.put(name, values);
    }

    public boolean equals(Object o) {
        return o instanceof XMPPPrincipal && _uid.equals(((XMPPPrincipal) o)._uid);
    }

    public int hashCode() {
        return _uid.hashCode();
    }

    public String toString() {
        return _uid;
    }
}
