/*
 * Adapts a library personal profile to PersonalProfile. Every property call is forwarded
 * unchanged, so maps and sets come back exactly as the library returns them. No values are wrapped
 * and no exceptions are converted.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.PersonalProfile;

import java.util.Map;
import java.util.Set;

public class XMPPPersonalProfile extends XMPPPersonalStoreEntry
    implements PersonalProfile {
    
    private org.netbeans.lib.collab.xmpp.XMPPPersonalProfile _p;
    /** Creates a new instance of XMPPPersonalProfile */
    public XMPPPersonalProfile(org.netbeans.lib.collab.xmpp.XMPPPersonalProfile profile) {
        super(profile);
        _p = profile;
    }
    
    public Map getProperties() {
        return _p.getProperties();
    }
    
    public Map getProperties(boolean all) {
        // The flag goes to the library untouched; the library decides which properties it selects.
        return _p.getProperties(all);
    }
    
    public Set getProperty(String name) {
        return _p.getProperty(name);
    }
    
    public String getProperty(String name, String defaultValue) {
        // Any default handling happens inside the library profile; this method adds no fallback of
        // its own.
        return _p.getProperty(name, defaultValue);
    }
    
    public Set getProperty(String name, Set defaults) {
        return _p.getProperty(name, defaults);
    }
    
    public Set getPropertyNames() {
        return _p.getPropertyNames();
    }
    
    public void removeProperty(String name) {
        _p.removeProperty(name);
    }
    
    public void setProperty(String name, Set values) {
        // The Set overload stores several values under one name, and the String overload below
        // stores a single value.
        _p.setProperty(name, values);
    }
    
    public void setProperty(String name, String value) {
        _p.setProperty(name, value);
    }
}
