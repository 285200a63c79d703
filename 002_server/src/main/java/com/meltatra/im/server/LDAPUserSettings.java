package com.meltatra.im.server;

import com.sun.im.provider.UserSettingsStorageProvider;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.directory.BasicAttributes;

import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.x.core.PrivacyList;
import org.jabberstudio.jso.x.core.PrivacyQuery;
import org.netbeans.lib.collab.util.StringUtility;
import org.xml.sax.SAXException;

public class LDAPUserSettings
        implements UserSettingsStorageProvider {
 
    final static String PROPERTIES_ATTRIBUTE = "sunimuserproperties";
    
    public final static String DYNAMIC_PROPERTIES_ATTRIBUTE = 
        "sunimproperties";    
    final static String DEFAULTACL_ATTRIBUTE =
        "sunpresenceentitydefaultaccess";
    final static String ALLOWACL_ATTRIBUTE =
        "sunpresenceentityaccesspermitted";
    final static String DENYACL_ATTRIBUTE = "sunpresenceentityaccessdenied";
    
    /**
     * Where this class reads a dynamic attribute together with its stored counterpart, the dynamic
     * value wins for default access and properties, and is unioned in for access lists.
     */
    final static String DYNAMIC_DEFAULTACL_ATTRIBUTE =
        "sunpresencedefaultaccess";
    final static String DYNAMIC_ALLOWACL_ATTRIBUTE =
        "sunpresenceaccesspermitted";
    final static String DYNAMIC_DENYACL_ATTRIBUTE = 
        "sunpresenceaccessdenied";
    
    final static String ROSTER_ATTRIBUTE = "sunimuserroster";
    final static String CONFERENCE_ROSTER_ATTRIBUTE = 
        "sunimuserconferenceroster";
    final static String NEWS_ROSTER_ATTRIBUTE = "sunimusernewsroster";
    
    final static String DYNAMIC_ROSTER_ATTRIBUTE = "sunimroster";
    final static String DYNAMIC_CONFERENCE_ROSTER_ATTRIBUTE = 
        "sunimconferenceroster";
    final static String DYNAMIC_NEWS_ROSTER_ATTRIBUTE = "sunimnewsroster";
    
    final static String PRIVACY_ATTRIBUTE = "sunpresenceuserprivacy";
    
    final static String DYNAMIC_PRIVACY_ATTRIBUTE = 
        "sunpresenceprivacy";
    
    final static String PRIVATE_SETTINGS_ATTRIBUTE =
        "sunimuserprivatesettings";
    
    final static String DYNAMIC_PRIVATE_SETTINGS_ATTRIBUTE =
	    "sunimprivatesettings";
    
    /**
     * Prefixes on access-list entries. getPresenceACL checks the same literals and adds "u:" to an
     * entry that has neither.
     */
    final static String GROUP_MARKER = "g:";
    final static String USER_MARKER = "u:";
    
    LDAPPool ldap;
    
    public LDAPUserSettings() {
        ldap = LDAPPool.getDefault();
    }

    Properties mergeProperties(Properties orig, Properties mod) {
        Enumeration e = mod.keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            Object value = mod.get(key);
            orig.put(key, value);
        }
        return orig;
    }
    
    /**
     * Loads the server settings that were saved for this user
     * @param u the CollaborationPrincipal for the specific user to fetch settings for
     * @return Properties specifying server settings, or null if they could not be loaded
     */
    public Properties getUserProperties(CollaborationPrincipal u) {
        try {
        	LocalUser user = RealmManager.getUser(u.getUID());
                return getMergedProperties(user.getProperty(PROPERTIES_ATTRIBUTE),
                    user.getProperty(DYNAMIC_PROPERTIES_ATTRIBUTE));
        } catch (Exception e) {
            Log.printStackTrace(e);
            Log.error("[LDAPUserSettings] Failed to load properties for "
                + u.getUID() + " - " + e.toString());
        }
        return null;
    }

    private Properties getProperties(String val) throws Exception {
        Properties p = new Properties();
        p.load(new ByteArrayInputStream(val.getBytes()));
        return p;
    }
    
    private Properties getMergedProperties(String val, String dval)
            throws Exception {
        if (val == null) {
            if ( dval != null) {
                return getProperties(dval);
            } else {
                // With neither attribute present, an empty Properties is returned, not null.
                return new Properties();
            }
        } else {
            Properties p = getProperties(val);
            if (dval == null) {
                return p;
            }
            
            Properties dp = getProperties(dval);
            // Dynamic values are applied last, so they override stored ones for the same key:
            // stored "a=1, b=2" with dynamic "b=3" gives a=1, b=3.
            p.putAll(dp);
            return p;
        }
    }

    /**
     * Saves the server settings for this user
     * @param newProps the Properties specifying the new settings
     * @param u the CollaborationPrincipal for the specific user to save settings for
     * @param merge specifies whether the new Properties should be merged with the existing Properties
     * @throws Exception if it could not save the properties
     */
    public void saveUserProperties(Properties newProps, CollaborationPrincipal u, boolean merge)
            throws Exception {
        Properties p = newProps;
        if (merge) {
            // getUserProperties returns null when loading fails, so a merged save then throws
            // instead of writing newProps alone. mergeProperties changes the loaded object in
            // place.
            p = mergeProperties(getUserProperties(u), newProps);
        }
        if (Log.dbgon()) {
            Log.debug("[LDAPUserSettings] saveUserProperties");
        }
        
        Map m = new HashMap();
        Set v = new HashSet();
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        // store writes the display name as a comment header before the entries. The whole text
        // becomes the single value of the attribute.
        p.store(t, u.getDisplayName());
        String sp = t.toString();
        v.add(sp);
        m.put(PROPERTIES_ATTRIBUTE, v);
        saveUserAttributes(m, u);
        
        u.setAttributeValues(PROPERTIES_ATTRIBUTE, v);
        // The user held by RealmManager is updated too, since getUserProperties reads from that
        // object rather than from u.
        LocalUser user = RealmManager.getUser(u.getUID());
        user.setAttribute(PROPERTIES_ATTRIBUTE, v);
    }
 
    /**
     * Saves several attributes for this user which are specified in a Map
     * @param m the Map specifying the map of attributes to update
     * @param u the CollaborationPrincipal for the specific user to save settings for
     * @throws Exception if it could not save attributes
     */
    public void saveUserAttributes(Map m, CollaborationPrincipal u) throws Exception {
 
	Set _changableAttrs = (Set) m.get("changableAttrs");
	
        // get user DN from "m"
        String userDN = (String) m.get("dn");
        // Without a "dn" entry, or with an empty one, the principal's own "dn" property names the
        // entry to write.
        if (userDN == null || userDN.equals("")) {
            String entryDN = u.getProperty("dn");
            userDN = entryDN;
        }
        
        if (Log.dbgon()) {
            Log.debug("[LDAPUserSettings] for " + u.getUID() + " aka " + userDN);
        }
        HashMap mcopy = new HashMap();
        BasicAttributes as = new BasicAttributes();
        Iterator i = m.keySet().iterator();
        while (i.hasNext()) {
            String attr = (String)i.next();
            Object o = m.get(attr);
	    // A "changableAttrs" entry in m limits which keys go to the directory. Without it, every
	    // key of m is sent, including a "dn" entry if present.
	    if (_changableAttrs == null || _changableAttrs.contains(attr)) {
	        mcopy.put(attr, o);
	    }
        }
        ldap.save(userDN, mcopy);
        
        // The principal is updated for every key in m, even keys filtered out of the directory
        // write. This happens only after ldap.save returns, so a failed save leaves the principal
        // untouched. Single values are wrapped in a one-element set.
        i = m.keySet().iterator();
        while (i.hasNext()) {
            String attr = (String)i.next();
            Object o = m.get(attr);
            Set s = null;
            if (o instanceof Set) {
                s = (Set)o;
            } else {
                s = new HashSet();
                s.add(o);
            }
            u.setAttributeValues(attr, s);
        }
        }
 
    private String getPresenceACL(CollaborationPrincipal u) throws IOException,
            SAXException, CollaborationException, 
	    Exception {
        String s = null;
        CollaborationPrincipal user = null;
        try {
            // If the realm lookup fails, the passed principal's own attributes are used.
            user = RealmManager.getUser(u.getUID());
        } catch (Exception e) {
	    user = u;
	}
        String val = getMergedAccess(user.getProperty(DEFAULTACL_ATTRIBUTE),
            user.getProperty(DYNAMIC_DEFAULTACL_ATTRIBUTE));
        // With neither default attribute present there is no ACL, and null is returned.
        if (val == null) {
            return null;
        }
        Set principals;
        // An empty default falls into the else branch and uses the deny lists.
        if (val != null && !val.equals("") && !StringUtility.getBoolean(val)) {
            if (Log.dbgon()) {
                Log.debug("getPresenceACL for " + u.getUID()
                        + " : default is false");
            }
            // The result is "d:" plus the default, then one principal per line. With default false
            // the lines list permitted principals, otherwise denied ones. Example: default false
            // and permitted {"user1", "g:group1"} gives "d:false\nu:user1\ng:group1", in set
            // order.
            s = "d:" + StringUtility.getBoolean(val);
            principals = getMergedAccessList(user.getAttributeValues(ALLOWACL_ATTRIBUTE),
                user.getAttributeValues(DYNAMIC_ALLOWACL_ATTRIBUTE));
            if (Log.dbgon()) {
                Log.debug("getPresenceACL: principals - " + principals);
            }
        } else {
            if (Log.dbgon()) {
                Log.debug("getPresenceACL for " + u.getUID()
                        + " : default is true");
            }
            s = "d:" + StringUtility.getBoolean(val);
            principals = getMergedAccessList(user.getAttributeValues(DENYACL_ATTRIBUTE),
                user.getAttributeValues(DYNAMIC_DENYACL_ATTRIBUTE));
            if (Log.dbgon()) {
                Log.debug("getPresenceACL for " + u.getUID() + " : principals - " + principals);
            }
        }
        if (principals != null && principals.size() > 0) {
            Iterator i = principals.iterator();
            while (i.hasNext()) {
                try {
                    // The cast is inside the try, so an entry that is not a String is logged and
                    // skipped rather than ending the loop.
                    String uid = (String)i.next();
                    if (uid.startsWith("g:") || uid.startsWith("u:")) {
                        s = s + "\n" + uid;
                    } else {
                        s = s + "\n" + "u:" + uid;
                    }
                } catch (Exception e) {
                    Log.error("[getPresenceACL] failed: " + e.getMessage());
                }
            }
        }
        
        return s;
    }
    
    private String getMergedAccess(String val, String dval) {
        if (Log.dbgon()) {
            Log.debug("getMergedAccess " + val + " / " + dval);
        }
        // A non-empty dynamic default wins outright. The stored one is used only when the dynamic
        // one is null or empty.
        if (dval == null || dval.equals("")) {
            return val;
        } else {
            return dval;
        }
    }
    
    private Set getMergedAccessList(Set val, Set dval) {
        if (Log.dbgon()) {
            Log.debug("getMergedAccessList " + val + " / " + dval);
        }
        if (val == null) {
            return dval;
        } else {
            if (dval == null) {
                return val;
            } else {
                // Union of both sets, built by adding into val itself rather than into a copy.
                val.addAll(dval);
                return val;
            }
        }
    }

    /**
     * Loads the privacy settings for this user
     * @param user the CollaborationPrincipal for the specific user to fetch settings for
     * @return String specifying the user's privacy settings
     * @throws Exception if it could not load privacy settings
     */
    public String getPrivacy(CollaborationPrincipal user) throws Exception {
        return user.getProperty(PRIVACY_ATTRIBUTE);
    }
    
    public String getDynamicPrivacy(CollaborationPrincipal user) 
        throws Exception {
        return user.getProperty(DYNAMIC_PRIVACY_ATTRIBUTE);
    }

    /**
     * Saves the privacy settings for this user
     * @param user the CollaborationPrincipal for the specific user to save settings for
     * @param xml the String specifying the user's privacy settings
     * @throws Exception if it could not save privacy settings
     */
    public void savePrivacy(CollaborationPrincipal user, String xml) throws Exception {
        if (Log.dbgon()) {
            Log.debug("[LDAPUserSettings] savePrivacy xml: " + xml);   
        }
	Map m = new HashMap();
        String dxml = user.getProperty(DYNAMIC_PRIVACY_ATTRIBUTE);
        if (Log.dbgon()) {
                Log.debug("[LDAPUserSettings] savePrivacy dynamic attr: " + dxml);   
        }
        if (dxml != null && !"".equals(dxml)) {
            try {
                BaseUser _ruser = (BaseUser)user;
                _ruser.getSession();
                PrivacyQuery dpq = (PrivacyQuery)StreamEndPoint.importElement(dxml);
                PrivacyQuery pq = (PrivacyQuery)
                    StreamEndPoint.importElement(xml);

                // drop the lists that are defined in the dynamic attribute
                Iterator i = dpq.listPrivacyLists().iterator();
                while (i.hasNext()) {
                    PrivacyList plist = (PrivacyList)i.next();
                    String name = plist.getName();
                    PrivacyList pl = pq.getPrivacyList(name);
                    if (pl != null) {
                        ((StreamElement)pq).remove(pl);
                    }
                }

	        // The stored value keeps only the lists not named in the dynamic attribute.
	        m.put(PRIVACY_ATTRIBUTE, pq.toString());
                
            } catch (Exception ex) {
		// A principal that is not a BaseUser, or XML that fails to import, lands here, and xml is
		// stored as given.
		m.put(PRIVACY_ATTRIBUTE, xml);
            }
        } else {
	    m.put(PRIVACY_ATTRIBUTE, xml);
        }

	saveUserAttributes(m, user);
        
    }

    /**
     * Loads the roster of contacts for this user
     * @param user the CollaborationPrincipal for the specific user to fetch settings for
     * @return String specifying the user's roster of contacts
     * @throws Exception if it could not load roster
     */
    public String getRoster(CollaborationPrincipal user) throws Exception {
        return user.getProperty(ROSTER_ATTRIBUTE);
    }
    
    public String getDynamicRoster(CollaborationPrincipal user) 
        throws Exception {
        return user.getProperty(DYNAMIC_ROSTER_ATTRIBUTE);
    }

    /**
     * Save the roster of contacts for this user
     * @param user the CollaborationPrincipal for the specific user to save the roster for
     * @param roster the String specifying the user's roster of contacts
     * @throws Exception if it could not save roster
     */
    public void saveRoster(CollaborationPrincipal user, String roster) throws Exception {
	Map m = new HashMap();
	m.put(ROSTER_ATTRIBUTE, roster);
	saveUserAttributes(m, user);
    }
   
    /**
     *  Loads the RSS/news feeds for this user
     * @param user the CollaborationPrincipal for the specific user to fetch settings for
     * @return String specifying user's news feeds
     * @throws Exception if it could not load news feeds
     */
    public String getNewsRoster(CollaborationPrincipal user) throws Exception {
        return user.getProperty(NEWS_ROSTER_ATTRIBUTE);
    }
    
    public String getDynamicNewsRoster(CollaborationPrincipal user)
        throws Exception {
        return user.getProperty(DYNAMIC_NEWS_ROSTER_ATTRIBUTE);
    }

    /**
     * Saves the RSS/news feeds for this user
     * @param user the CollaborationPrincipal for the specific user to fetch
     * settings for
     * @param roster the String specifying user's news feeds
     * @throws Exception if it could not save news feeds
     */
    public void saveNewsRoster(CollaborationPrincipal user, String roster) 
            throws Exception {
        Map m = new HashMap();
	m.put(NEWS_ROSTER_ATTRIBUTE, roster);
	saveUserAttributes(m, user);
    }

   
    /**
     * Determines if this user has a roster of contacts stored in LDAP
     * @param user the CollaborationPrincipal for the specific user to find roster information
     * @throws Exception if there was a failure in determining if a user has a roster of contacts stored.
     * @return boolean whether the user has a roster of contacts stored in LDAP
     */
    public boolean hasRoster(CollaborationPrincipal user) throws Exception {
        String s = user.getProperty(ROSTER_ATTRIBUTE);
        // A roster of only whitespace counts as no roster.
        return (s != null && s.trim().length() > 0);
    }
    
    private String extractValue(String val, String namespace) {
        if (val.startsWith("[" + namespace + "]")) {
            // Strips the bracketed tag, which is the namespace length plus two brackets. For
            // namespace "abc" and value "[abc]<q/>", substring(5) gives "<q/>". The match is
            // case-sensitive, unlike the special namespace checks, and a value tagged "[abcd]"
            // does not match "abc".
            return val.substring(namespace.length() + 2);
        }
        return null;
    }
    
    private String makeValue(String namespace, String xml) {
        return "[" + namespace + "]" + xml;
    }
    
    private void saveUserAttribute(CollaborationPrincipal user, String attr, 
            String xml) throws Exception {
	Map m = new HashMap();
	m.put(attr, xml);
	saveUserAttributes(m, user);
    }
    
    private String getPrivateAttribute(CollaborationPrincipal user, 
            String attrName) throws Exception {
        String xml = null;
        Set values = user.getAttributeValues(attrName);
        // An absent attribute and an empty set both yield null. With several values, the one
        // returned depends on set iteration order.
        if (values == null) {
            return null;
        }
        
        Iterator i = values.iterator();
        if (i.hasNext()) {
            xml = (String)i.next();
        }
        
        return xml;
    }
    
    private void savePrivateAttribute(CollaborationPrincipal user, 
            String attrName, String xml) throws Exception {
        Set values = user.getAttributeValues(attrName);
        if (values == null) {
            values = new HashSet();
        }
        
        // Only the first value the iterator yields is replaced. If the attribute holds several
        // values, the rest stay and are saved again alongside the new one.
        Iterator i = values.iterator();
        if (i.hasNext()) {
            String val = (String)i.next();
            if ( val != null) {
                values.remove(val);
            }
        }
        
        values.add(xml);
        
        Map m = new HashMap();
        m.put(attrName, values);
        
        saveUserAttributes(m, user);
    }

    /**
     * Gets the client store for the given namespace.
     * @param user <code>CollaborationPrincipal</code>.
     * @param namespace - if "private_sunmsgr" then return the value from the 
     *        "sunimuserproperties" LDAP attribute.
     *                  - if "private_storage" then return the value from the 
     *        "sunimuserconferenceroster" LDAP attribute.
     *                  - else return the value in the "sunimuserprivatesettings"
     *        LDAP attribute that matches the namespace.
     * @return <code>String</code> value stored for the namespace, or null if
     *        nothing has been stored for it.
     * @throws Exception if the operation failed.
     */
    public String getPrivateSettings(CollaborationPrincipal user, 
            String namespace) throws Exception {
        // Special namespaces match case-insensitively and map to their own attributes instead of
        // the tagged multi-value attribute.
        if ("private_sunmsgr".equalsIgnoreCase(namespace)) {
            return getPrivateAttribute(user, PROPERTIES_ATTRIBUTE);
        }
        
        if ("private_storage".equalsIgnoreCase(namespace)) {
            return getPrivateAttribute(user, CONFERENCE_ROSTER_ATTRIBUTE);
        }

        // These two names are computed from the user properties and presence ACLs.
        // savePrivateSettings has no branch for them, so saving under these names goes to the
        // tagged attribute instead. A failed properties load returns null, and store then throws.
        if ("private_old_user_props".equalsIgnoreCase(namespace)) {
            Properties p = getUserProperties(user);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            p.store(os, null);
            return os.toString();
        }

        if ("private_old_user_acls".equalsIgnoreCase(namespace)) {
            return getPresenceACL(user);
        }
        
        String attrName = PRIVATE_SETTINGS_ATTRIBUTE;

        if (Log.dbgon()) {
            Log.debug("[LDAPUserSettings] getPrivateSettings attrName: " 
                + attrName);
        }

        String xml = null;
        Set values = user.getAttributeValues(PRIVATE_SETTINGS_ATTRIBUTE);
        if (values == null) {
            return null;
        }
        
        Iterator i = values.iterator();
        while (i.hasNext()) {
            String val = (String)i.next();
            xml = extractValue(val, namespace);
            if (xml != null) {
                break;    
            }
        }
        
        return xml;
    }
 
    public String getDynamicPrivateSettings(CollaborationPrincipal user,
                                             String namespace)
                                           throws Exception {
        if ("private_sunmsgr".equalsIgnoreCase(namespace)) {
                return getPrivateAttribute(user, DYNAMIC_PROPERTIES_ATTRIBUTE);
        }

        if ("private_storage".equalsIgnoreCase(namespace)) {
                return getPrivateAttribute(user, DYNAMIC_CONFERENCE_ROSTER_ATTRIBUTE);
        }

        // Same results as getPrivateSettings for these names; there is no separate dynamic form.
        if ("private_old_user_props".equalsIgnoreCase(namespace)) {
            Properties p = getUserProperties(user);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            p.store(os, null);
            return os.toString();
        }
        
        if ("private_old_user_acls".equalsIgnoreCase(namespace)) {
           return getPresenceACL(user);
        }

        String attrName = DYNAMIC_PRIVATE_SETTINGS_ATTRIBUTE;
        if (Log.dbgon()) {
            Log.debug("[LDAPUserSettings] getDynamicPrivateSettings attrName: " 
                + attrName);
        }

        String dxml = null;
        Set dvalues = user.getAttributeValues(DYNAMIC_PRIVATE_SETTINGS_ATTRIBUTE);
        if (dvalues == null) {
            return null;
        }

        Iterator i = dvalues.iterator();
        while (i.hasNext()) {
            String val = (String)i.next();
            dxml = extractValue(val, namespace);
            if (dxml != null) {
                break;
            }       
        }

        return dxml;
    }
    
    /**
     * Saves the client store for the given namespace.
     * @param user user whose private settings need to be stored.
     * @param namespace - string containing the namespace of the input xml
     * @param xml - the value to store for the namespace.
     * Note: As this only persists one item per namespace, any existing 
     *        value for the namespace will be replaced.
     * @throws Exception if the operation failed.
    */
    public void savePrivateSettings(CollaborationPrincipal user, 
            String namespace, String xml) throws Exception {
	String attrName = PRIVATE_SETTINGS_ATTRIBUTE;
        if ("private_sunmsgr".equalsIgnoreCase(namespace)) {
            savePrivateAttribute(user, PROPERTIES_ATTRIBUTE, xml);
            return;
        }
        
        if ("private_storage".equalsIgnoreCase(namespace)) {
            savePrivateAttribute(user, CONFERENCE_ROSTER_ATTRIBUTE, xml);
            return;
        }
        
        Set values = user.getAttributeValues(attrName);
        if (values == null) {
            values = new HashSet();
        }
        
        // Every value tagged with this namespace is dropped before the new one is added, so at
        // most one value per namespace remains. Values of other namespaces are written back
        // unchanged as part of the whole set.
        Iterator i = values.iterator();
        while (i.hasNext()) {
            String val = (String)i.next();
            String x = extractValue(val, namespace);
            if (x != null) {
                i.remove();
            }
        }
        
        values.add(makeValue(namespace, xml));
        
        Map m = new HashMap();
        m.put(attrName, values);
        
        saveUserAttributes(m, user);
    }
}
