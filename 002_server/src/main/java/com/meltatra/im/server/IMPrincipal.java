/*
 * Represents one user address as a CollaborationPrincipal. The constructors build a JID from a
 * node and domain, and the decoded JID becomes the UID and the source of getName. Equality
 * compares that name together with the domain field. A synchronized attribute map holds each value
 * as either a single String or a Set of Strings, and getProperty and getAttributeValues convert
 * between those two shapes. The distinguished name lives in the same map under the dn key, and
 * updateUser replaces the whole map with another principal's single-valued properties.
 */
package com.meltatra.im.server;

import com.sun.im.service.CollaborationPrincipal;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.jabberstudio.jso.JID;
import org.netbeans.lib.collab.util.StringUtility;
import org.netbeans.lib.collab.xmpp.JIDUtil;

public class IMPrincipal implements CollaborationPrincipal {
    
    private String uid;
    JID _jid;
    String emailAddress = null;
    Random _random = new Random(new Random().nextLong());
    
    private String domain;
    private String displayName;
    private String server;
    /**
     * Values are expected to be a String or a Set of Strings. Any other type makes getProperty or
     * getAttributeValues throw ClassCastException.
     */
    private Map attributes = new HashMap();
    
    private static final String PROP_DN = "dn";
    
    
    public IMPrincipal(String node, String domain) {
        this(node,domain,null,null);
    }
    
    public IMPrincipal(String node, String domain, String displayName) {
        this(node,domain,null,displayName);
    }
    
    public IMPrincipal(String node, String domain, String dn, String displayName) {
        this(node,domain,dn,displayName,null);
    }
    
    /**
     * StringUtility reduces the node to its local part and unquotes it. JIDUtil then encodes that
     * together with the resolved domain and dn. The UID is the decoded form of that same JID, so
     * UID, name and JID stay consistent with each other.
     */
    public IMPrincipal(String node, String domain, String dn, String displayName, String emailAddress) {
        
        this.emailAddress = emailAddress;
        // An empty or null domain falls back to the server name, for this field and the JID below.
        this.domain = (domain != null && domain.length() > 0) ? domain : NMS.getName();
        this.displayName = displayName;
        
        String local = null;
        if (node != null) {
            local = StringUtility.getLocalPartFromAddress(node);
            local = StringUtility.unquoteSpecialCharacters(local);
        }
        _jid = JIDUtil.encodedJID(local, this.domain, dn);
        
        uid = JIDUtil.decodedJID(_jid);
        
        // dn is also stored as an attribute, so it shows up in getAttributeNames, and updateUser
        // can drop it.
        if (dn != null) {
            setDistinguishedName(dn);
        }
        
        if (Log.dbgon()) {
            Log.debug("[IMPrincipal]" + " " + "created " + uid);
        }
    }
    
    public String getUID() { return uid; }
    public String getEmailAddress() { return emailAddress; }
    /**
     * Read from the JID, not from a separate field.
     */
    public String getName() { return JIDUtil.decodedNode(_jid); }
    
    /**
     * Changes only the domain field. The JID and UID keep the domain chosen in the constructor,
     * while equals and getDomainName follow the new value.
     */
    public void setDomain(String domain) { this.domain=domain; }
    public void setDomainName(String domain) { this.domain=domain; }
    public String getDomainName() { return domain; }
    
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    /**
     * Falls back to the decoded node when no display name was set.
     */
    public String getDisplayName() { return displayName != null ? displayName : JIDUtil.decodedNode(_jid); }
    
    
    
    
    public synchronized void setAttribute(String name,Object value) {
        if (null==attributes) attributes=new HashMap();
        attributes.put(name,value);
    }
    
    /**
     * A non-null map is stored as given rather than copied, so later changes made by the caller
     * show through here and in getAttributes.
     */
    public synchronized void setAttributes(Map attrs) {
        if (attrs instanceof Map) {
            attributes = attrs;
        } else {
            if (null==attributes) {
                attributes=new HashMap();
            } else {
                attributes.clear();
            }
            attributes.putAll(attrs);
        }
    }
    
    public synchronized Map getAttributes() {
        // A read-only view over the live map, not a snapshot, so later setAttribute calls appear
        // in it.
        return Collections.unmodifiableMap(attributes);
    }
    
    public synchronized java.util.Enumeration propertyNames() {
        return getAttributeNames();
    }
    
    public synchronized java.util.Enumeration getAttributeNames() {
        if (attributes == null) return null;
        return Collections.enumeration(attributes.keySet());
    }
    
    public synchronized void setDistinguishedName(String dn) {
        if (null==attributes) attributes=new HashMap();
        attributes.put(PROP_DN,dn);
    }
    
    public synchronized String getDistinguishedName() {
        if (null==attributes) return null;
        return (String) attributes.get(PROP_DN);
    }
    
    
    /**
     * Two principals are equal when their names match exactly
     * and their domains match ignoring case.
     */
    public boolean equals(Object other) {
        // hashCode below uses only the name, so equal principals hash alike.
        if (other instanceof CollaborationPrincipal) {
            CollaborationPrincipal p = (CollaborationPrincipal)other;
            return getName().equals(p.getName()) && getDomainName().equalsIgnoreCase(p.getDomainName());
        } else {
            return false;
        }
    }
    
    public int hashCode() {
        String n = getName();
        return n != null ? n.hashCode() : 0;
    }
    
    
    public synchronized Object getValue(String attributeName) {
        if (attributes == null) return null;
        return attributes.get(attributeName);
    }
    
    public synchronized void setProperty(String name, String value) {
        if (null==attributes) attributes=new HashMap();
        attributes.put(name,value);
    }
    
    /**
     * For a Set value, the first element its iterator yields is returned, and an empty set gives
     * null. With a HashSet holding several values, which one comes first is unspecified.
     */
    public synchronized String getProperty(String attributeName) {
        if (attributes == null) return null;
        String val=null;
        
        Object o = attributes.get(attributeName);
        if (o instanceof Set) {
            Set s=(Set)o;
            if (s!=null && !s.isEmpty()) {
                val = (String)s.iterator().next();
            }
        } else {
            val = (String)o;
        }
        return val;
    }
    
    /**
     * A single String is wrapped in a new one-element set. A stored Set is returned as the stored
     * object itself, so changes to it alter this principal.
     */
    public synchronized Set getAttributeValues(String attributeName) {
        if (attributes == null) return null;
        Set val=null;
        
        Object o = attributes.get(attributeName);
        if (o instanceof String) {
            val=new HashSet();
            val.add(o);
        } else {
            val=(Set)o;
        }
        return val;
    }
    
    public JID getJID() {
        return _jid;
    }
    
    public synchronized void setAttributeValues(String attribute, Set values) {
        if (attributes == null) {
            attributes = new HashMap();
        }
        attributes.put(attribute, values);
    }
    
    /**
     * Clears this principal's attributes, including dn, then copies each of p's property names
     * with its getProperty value. Multi-valued entries shrink to one string, and null values are
     * skipped.
     */
    public synchronized void updateUser(CollaborationPrincipal p) {
        if (attributes == null)
            attributes = new HashMap();
        else
            attributes.clear();
        Enumeration e = p.propertyNames();
        if (e != null) {
            while (e.hasMoreElements()) {
                String key = (String)e.nextElement();
                String keyValue = p.getProperty(key);
                if (keyValue != null)
                    setProperty(key, keyValue);
            }
        }
    }
}
