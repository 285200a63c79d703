// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.xmpp;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The user's settings: named properties with one or more values, kept in private storage as
 * &lt;sunmsgr xmlns="sun:xmpp:properties"&gt;&lt;property name="..."&gt;&lt;value&gt;...&lt;/value&gt;...
 */
public class XMPPPersonalProfile extends XMPPPersonalStoreEntry {

    final Map _properties = new TreeMap();

    XMPPPersonalProfile(XMPPPersonalStoreService service, String uid) {
        super(service, "profile", uid, null);
    }

    /**
     * Returns each property with its first value.
     */
    public Map getProperties() {
        return getProperties(false);
    }

    /**
     * Returns each property with its first value, or with all its values (a Set) when all is set.
     */
    public Map getProperties(boolean all) {
        Map m = new HashMap();
        for (Iterator i = _properties.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            Set v = (Set) e.getValue();
            m.put(e.getKey(), all ? (Object) v : (v.isEmpty() ? null : v.iterator().next()));
        }
        return m;
    }

    public Set getProperty(String name) {
        return (Set) _properties.get(name);
    }

    public String getProperty(String name, String defaultValue) {
        Set v = getProperty(name);
        return (v == null || v.isEmpty()) ? defaultValue : (String) v.iterator().next();
    }

    public Set getProperty(String name, Set defaults) {
        Set v = getProperty(name);
        return v == null ? defaults : v;
    }

    public Set getPropertyNames() {
        return Collections.unmodifiableSet(_properties.keySet());
    }

    public void removeProperty(String name) {
        _properties.remove(name);
    }

    public void setProperty(String name, Set values) {
        _properties.put(name, new java.util.LinkedHashSet(values));
    }

    public void setProperty(String name, String value) {
        Set s = new HashSet();
        s.add(value);
        _properties.put(name, s);
    }
}
