package com.meltatra.im.server;

import com.meltatra.im.server.util.WildCardPattern;
import com.sun.im.provider.ConferenceStore;
import com.sun.im.provider.MultiDomainConferenceStorageProvider;
import com.sun.im.service.CollaborationPrincipal;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.jabberstudio.jso.JID;
import org.netbeans.lib.collab.util.DNUtil;
import org.netbeans.lib.collab.util.StringUtility;

/**
 * Store the persistent groupchat on LDAP
 */
public class LDAPGroupChatStorage implements ConferenceStore, MultiDomainConferenceStorageProvider { 
    private static final String CONFERENCE_OBJECTCLASS =
        "sunIMConference";
    private static final String CN_ATTR = "cn";
    private static final String UID_ATTR = "uid";
    private static final String CONFERENCE_AFFILIATIONS_ATTR =
        "sunIMConferenceAffiliations";
    private static final String CONFERENCE_CONFIGURATION_ATTR =
        "sunIMConferenceConfiguration";

    private static final String MESSAGE_OBJECTCLASS =
        "sunIMStoredMessage";
    private static final String MESSAGE_CONTENT_ATTR =
        "sunIMMessageContent";
    private static final String MESSAGE_ID_ATTR =
        "sunIMMessageID";


    private static final String conferenceFilterConfigName = 
        "iim_ldap.conferencefilterattr";
    private static final String conferenceContainerConfigName = 
        "iim_ldap.conferencecontainer";

    private static final String conferenceContainerDef = "ou=sunConferences";
    private static final String conferenceSearchFilterDef =
        "(&(objectclass=" + CONFERENCE_OBJECTCLASS + 
        ")(uid={0}))";

    HashSet groupChatAttributeSet = new HashSet(1);
    private String[] groupChatAttributeArray = null;

    HashSet messageAttributeSet = new HashSet(1);
    private String[] messageAttributeArray = null;

    String _searchBase;
    String _searchFilter;
    String _messageSearchFilter;
    String _affiliationsAttr;
    String _configurationAttr;
    String _objectClass;
    String _messageObjectClass;
    String _messageContentAttr;
    String _messageIDAttr;
    String _container;
    String _domain;
    String _subDomain;
    String _migrateName;

    LDAPPool ldap = LDAPPool.getDefault();
    ServerConfig sc = ServerConfig.getServerConfig();

    public LDAPGroupChatStorage() throws Exception {
        init("muc");
    }

    public LDAPGroupChatStorage(String name) throws Exception {
        init(name);
    }
 
    void initAttributeNames() {
        _affiliationsAttr = sc.getSetting("iim_ldap.schema.attr.conference.affiliations", CONFERENCE_AFFILIATIONS_ATTR);
        _configurationAttr = sc.getSetting("iim_ldap.schema.attr.conference.configuration", CONFERENCE_CONFIGURATION_ATTR);
        _objectClass = sc.getSetting("iim_ldap.schema.class.conference", CONFERENCE_OBJECTCLASS);
        _container = sc.getSetting(conferenceContainerConfigName, conferenceContainerDef);
        _searchFilter = sc.getSetting(conferenceFilterConfigName, conferenceSearchFilterDef);
    }

    /**
     * Initializes the storage
     * @param name group chat type. Either muc or pubsub
     */
    void init(String name) throws Exception {
        initAttributeNames();
        _messageObjectClass = sc.getSetting("iim_ldap.schema.class.message", MESSAGE_OBJECTCLASS);
        _messageIDAttr = sc.getSetting("iim_ldap.schema.attr.message.id", MESSAGE_ID_ATTR);
        _messageContentAttr = sc.getSetting("iim_ldap.schema.attr.message.content", MESSAGE_CONTENT_ATTR);

        groupChatAttributeSet.add(CN_ATTR);
        groupChatAttributeSet.add(UID_ATTR);
        groupChatAttributeArray = new String[groupChatAttributeSet.size()];
        int sz = 0;
        for (Iterator it = groupChatAttributeSet.iterator(); it.hasNext() ;) {
            groupChatAttributeArray[sz++] = (String)it.next();
        }

        messageAttributeSet.add(_messageIDAttr);
        messageAttributeArray = new String[messageAttributeSet.size()];
        sz = 0;
        for (Iterator it = messageAttributeSet.iterator(); it.hasNext() ;) {
            messageAttributeArray[sz++] = (String)it.next();
        }

        _searchBase = sc.getSetting("iim_ldap.searchbase", "");
        _searchBase = _container + "," + _searchBase;
        _messageSearchFilter = "(objectclass=" + _messageObjectClass + ")";

        _subDomain = name + "."; 
        _domain = name + "." + NMS.getName();
        _migrateName = name;

        DirContext dc = ldap.getContext();
        try {
            setContainer(dc);
        } finally {
            if (null != dc) {
                ldap.recycleContext(dc);
            }
        }
    }

    /**
     * Load the conference affiliations.
     * @param id the conference ID
     * @return the conference affiliations
     */
    public String loadAffiliations(String id) throws Exception {
        Attribute attr = null;
        Attributes attrs = load(id);
        if (null != attrs) {
            attr = attrs.get(_affiliationsAttr);
        }
        if (null != attr) {
            return attr.get().toString();
        } 
        return null;
    }     

    /**
     * Save the affiliations of a conference
     * @param id the conference ID
     */
    public void saveAffiliations(String id, String xml) throws Exception {
        save(id, null, _affiliationsAttr, xml);
    }

    /**
     * Load the configuration of a conference
     * @param id the conference ID
     * @return the configuration
     */
    public String loadConfiguration(String id) throws Exception {
        Attribute attr = null;
        Attributes attrs = load(id);
        if (null != attrs) {
            attr = attrs.get(_configurationAttr);
        }
        if (null != attr) {
            return attr.get().toString();
        } 
        return null;
    }

    /**
     * Save the configuration of a conference
     * @param id the conference ID
     * @param xml
     */
    public void saveConfiguration(String id, String xml) throws Exception {
        save(id, null, _configurationAttr, xml);
    }

    /**
     * Remove a conference
     * @param id the conference to be removed
     */
    public void destroy(String id) throws Exception {
        deleteMessages(id);
        DirContext dc = ldap.getContext();
        try {
            dc.unbind("uid=" + DNUtil.escapeDNChars(normalize(id, _domain)) + "," + _searchBase);
        } catch (Exception e) {
            Log.printStackTrace(e);
            Log.error("[LDAPGroupChatStorage] destroy " + id + " failed - " + e);
        } finally {
            if (null != dc) {
                ldap.recycleContext(dc);
            }
        }
    }

    /**
     * Return if a conference exists
     * @param id the conference ID
     * @return if a conference exists
     */
    public boolean exists(String id) {
        try {
            return null != load(id);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Create a group chat
     * @param id the conference Id
     */
    public synchronized void create(String id) throws Exception {
        if (!exists(id)) {
            create(id, null, null, null);
        }
    }

    /**
     * Create the LDAP entry of a conference or news
     * @param id the conference or news name
     * @param display the display name 
     * @param attr the attribute name used to save metadata/configuration
     * @param xml the metadata/configuration
     */
    private synchronized void create(String id, String display, String attr, String xml) throws Exception {
        id = normalize(id, _domain);
        Attributes attrs = new BasicAttributes(true); // Case ignore
        Attribute objclass = new BasicAttribute("objectclass");
        objclass.add("top");
        objclass.add(_objectClass);
        attrs.put(objclass);
        Attribute cn = new BasicAttribute(CN_ATTR);
        if (display != null) {
            cn.add(display);
        } else {
            cn.add(id);
        }
        attrs.put(cn);
        attrs.put(UID_ATTR, id);
        if (attr != null && xml != null) {
            attrs.put(attr, xml);
        }
        DirContext dc = null;
        try {
            dc = ldap.getContext();
            setContainer(dc);
            dc.bind("uid=" + DNUtil.escapeDNChars(id) + "," + _searchBase, null, attrs);
        } catch (Exception e) {
            Log.printStackTrace(e);
            Log.error("[LDAPGroupChatStorage] create " + id + " failed");
        } finally {
            ldap.recycleContext(dc);
        }
    }

    /**
     * Search for conference/news
     * @param pattern is associated with any prefer search method provides by the underlying storage.
     * @return the conference ID
     */ 
    public String[] search(String pattern) {
        return search(pattern, false, null, UID_ATTR);
    }

    /**
     * Search for conference/news
     * @param principal the CollaborationPrincipal
     * @param pattern is associated with any prefer search method provides by the underlying storage.
     * @param useDefaultDomain default domain 
     * @return the conference ID
     */ 
    public String[] search(CollaborationPrincipal principal, String pattern, boolean useDefaultDomain) {
    	String userDomain = null;
    	if (null == principal) {
    		userDomain = NMS.getName();
    	} else {
    		userDomain = principal.getDomainName();
    	}
        return search(userDomain, pattern);
    }

    /**
     * Search for conference/news
     * @param userDomain the domain portion of the caller CollaborationPrincipal
     * @param pattern is associated with any prefer search method provides by the underlying storage.
     * @return the conference ID
     */ 
    public String[] search(CollaborationPrincipal principal, String userDomain, String pattern) {
        return search(userDomain, pattern);
    }     

    /**
     * Search for conference/news
     * @param userDomain the domain portion of the caller CollaborationPrincipal
     * @param pattern is associated with any prefer search method provides by the underlying storage.
     * @return the conference ID
     */ 
    public String[] search(String userDomain, String pattern) {
        if (Log.dbgon()) {
            Log.debug("[LDAPGroupChatStorage] searching items matching " + pattern + " for domain " + userDomain);
        }
        WildCardPattern wcp = new WildCardPattern(pattern); 
        if (wcp.getFilterType() == WildCardPattern.EQUALS) {
            if (!StringUtility.hasDomain(pattern)) {
                pattern = StringUtility.appendDomainToAddress(pattern, _subDomain + userDomain);
            }
        }
        return search(pattern, true, userDomain, UID_ATTR);
    }

    /**
     * Search for Conference, the attribute could be UID or CN, 
     * if the attribute is UID, we return the user name, if it is CN, we return the CN name.
     * @param pattern
     * @param compareDomain
     * @param domain
     * @param attribute
     * @return the search results, null if none
     */

    private String[] search(String pattern, boolean compareDomain, String domain, String attribute) {
        if (null == domain) {
            domain = NMS.getName();
        }
        
        String searchFor = StringUtility.replaceString("{0}", 
        	escapeFilterValue(StringUtility.unquoteSpecialCharacters(pattern)), _searchFilter);

        return search(compareDomain, domain, attribute, _searchBase, searchFor, groupChatAttributeArray);
    }

    /**
     * Escape the characters that have a special meaning in an LDAP filter value,
     * keeping '*' so that wildcard searches still work.
     * @param value the filter value
     * @return the escaped value
     */
    private static String escapeFilterValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\u0000': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Search the conference/news
     * @param compareDomain true if we only return the searching results whose domain matches.
     * @param domain user domain if "compareDomain" is true. This domain cannot be null.
     * @param attribute the attribute to search for
     * @param base base of the search
     * @param filter filter of the search
     * @param retAttr the attributes returned in the search results
     * @return the search results
     */
    private String[] search(boolean compareDomain, String domain, String attribute, String base, String filter, String[] retAttr) {
        int retry = 0;
        LinkedList results = new LinkedList();
        while (retry < 2) { // try twice
            DirContext dc = null;
            NamingEnumeration enumeration = null;
            try {
                dc = ldap.getContext();   
                SearchControls controls = new SearchControls();
                controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                controls.setReturningAttributes(retAttr);
                enumeration = null;

                if (Log.dbgon()) {
                    Log.debug("[LDAPGroupChatStorage] Searching by uid: filter=" + filter + " base=" + base);
                }
                enumeration = dc.search(base, filter, controls);
                while (null != enumeration && enumeration.hasMore()) {
                    SearchResult sr = (SearchResult) enumeration.next();
                    Attributes attrs = sr.getAttributes(); 
                    Attribute attr = null;
                    if (null != attrs) {
                        attr = attrs.get(attribute);
                    }
                    if (compareDomain) { // User domain is not null 
                        if (null != attr) {
                            try {
                                JID jid = getJID(attr.get().toString(), _domain);
                                if (jid.getDomain().equals(_subDomain + domain)) {
                                    results.add(jid.toString());
                                }
                            } catch (Exception jidException) {
                                Log.printStackTrace(jidException);
                            }
                        }
                    } else if (null != attr) {  // no domain comparison
                        results.add(attr.get().toString());
                    }
                } 
                break;  // no commuication exception
            } catch (CommunicationException e) {
                Log.error("[LDAPGroupChatStorage] search failed: " + filter + "  " + e);
                ldap.destroyContext(dc); 
                dc = null;
                ++retry;
                if (null != enumeration) {
                    try {
                        enumeration.close(); 
                    } catch (Exception closeException) {
                    }
                    enumeration = null;
                }
                try {
                    Thread.sleep(500);
                } catch (Exception interuptException) {
                }
                continue;  // try again
            } catch (Exception e) {
                Log.error("[LDAPGroupChatStorage] search failed: " + filter + "  " + e);
            } finally { 
                if (null != dc) {
                    ldap.recycleContext(dc);
                }
                if (null != enumeration) {
                    try {
                        enumeration.close(); 
                    } catch (Exception closeException) {
                    }
                }
            }
            break;
        }

        if (results.size() > 0) {
            String[] result = new String[results.size()];
            int i = 0;
            Iterator iter = results.iterator();
            while (iter.hasNext()) {
                result[i++] = (String) iter.next();
            }
            return result;
        }
        return null;
    }

    Attributes load(String id) throws Exception {
        return ldap.load("uid=" + DNUtil.escapeDNChars(normalize(id, _domain)) + "," + _searchBase);
    }

    /**
     * Save the conference or news
     * @param id the conference or news name
     * @param display the display name 
     * @param attr the attribute name used to save metadata/configuration
     * @param xml the metadata/configuration
     */
    protected void save(String id, String display, String attr, String xml) throws Exception {
        Attributes attrs = load(id);
        if (attrs == null) {
            if (Log.dbgon()) {
                Log.debug("[LDAPGroupChatStorage] object not exist, call create first");
            }
            create(id, display, attr, xml);
        } else {
            HashMap map = new HashMap(1);
            map.put(attr, xml);
            if (display != null) {
                map.put(CN_ATTR, display);
            }
            ldap.save("uid=" + DNUtil.escapeDNChars(normalize(id, _domain)) + "," + _searchBase, map);
        }
    }

    private synchronized void setContainer(DirContext dc) {
        try {
            // make sure the LDAP container for conference/news exists
            boolean createContainer = false;
            boolean checkMigrate = false;

            try {
                dc.getAttributes(_searchBase);
            } catch (Exception e) {
                createContainer = true;
                checkMigrate = true;
                if (Log.dbgon()) {
                    Log.debug("[LDAPGroupChatStorage] create container : " + _searchBase);
                }
            }

            if (createContainer) {
                Attributes attrs = new BasicAttributes(true); // Case ignore
                Attribute obj = new BasicAttribute("objectclass");
                obj.add("top");
                obj.add("organizationalUnit"); // always use ou (even if _container != searchBase)
                attrs.put(obj);
                attrs.put("ou", _container); 
                try {
                    dc.createSubcontext(_searchBase, attrs);
                } catch (Exception createException) {
                    if (Log.dbgon()) {
                        Log.debug("[LDAPGroupChatStorage] create container " + _searchBase + " failed");
                    }
                }
            }

            // check if we need migration from storage.properties
            try {
                if (!checkMigrate) {
                    return;
                }
                File file = new File(NMS.getDBDir(), "storage.properties");
                if (file.exists()) {
                    FileInputStream fileInput = new FileInputStream(file);
                    Properties props = new Properties();
                    props.load(fileInput);
                    fileInput.close();
                    if (Log.dbgon()) {
                        Log.debug("[LDAPGroupChatStorage] migrate " + file.toString());
                    }
                    if ("muc".equals(_migrateName)) {
                        MigrateRoster.migrateMuc(this, props);
                    } else if ("pubsub".equals(_migrateName)) {
                        MigrateRoster.migratePubsub(this, props);
                    }
                } 
            } catch (Exception migrateException) {
                if (Log.dbgon()) {
                    Log.debug("[LDAPGroupChatStorage] migrate failed: " + migrateException.toString());
                }
            }
        } catch (Exception ex) {
        }
    }

    protected String migrateName(String node, String displayName, String configAttr) {
        return null;
    }

    JID getJID(String name, String defaultDomain) {
        if (!StringUtility.hasDomain(name)) {
            return new JID(StringUtility.appendDomainToAddress(name, defaultDomain));
        } 
        return new JID(name);
    }

    /**
     * Normalize the conference name, appending the default domain if it has none
     * @param name the name of the room/node
     * @param domain default domain 
     * @return normalized conference name
     */ 
    String normalize(String name, String domain) {
        JID jid = getJID(name, domain);
        return jid.toString();
    }

    
/**Add the message history to the group chat
 * @param destination group chat
 * @param messageID Message ID 
 * @param content xml 
 */
    public void addMessage(String destination, String messageID, String content) throws Exception {
        String id = normalize(destination, _domain);
        Attributes attrs = new BasicAttributes(true); // Case ignore
        Attribute objclass = new BasicAttribute("objectclass");
        objclass.add("top");
        objclass.add(_messageObjectClass);
        attrs.put(objclass);
        Attribute mid = new BasicAttribute(_messageIDAttr);
        mid.add(messageID);
        attrs.put(mid);
        Attribute text = new BasicAttribute(_messageContentAttr);
        text.add(content);
        attrs.put(text);
        DirContext dc = null;
        try {
            dc = ldap.getContext();
            setContainer(dc);
            dc.bind(_messageIDAttr + "=" + 
            DNUtil.escapeDNChars(messageID) + 
            ",uid=" + DNUtil.escapeDNChars(id) + "," + _searchBase, null, attrs);
        } catch (Exception e) {
            Log.printStackTrace(e);
            Log.error("[LDAPGroupChatStorage] create message " + messageID + " failed");
        } finally {
            ldap.recycleContext(dc);
        }
        
    }

     /**Delete the saved message from the group chat
     * @param destination group chat
     * @param messageID of the message to be removed
     */
     public void deleteMessage(String destination, String messageID) throws Exception {
        String id = normalize(destination, _domain);
        DirContext dc = null;
        try {
            dc = ldap.getContext();
            dc.unbind(_messageIDAttr + "=" + 
                DNUtil.escapeDNChars(messageID) + 
                ",uid=" + DNUtil.escapeDNChars(id) + "," + _searchBase);
        } catch (Exception e) {
            Log.error("[LDAPGroupChatStorage] destroy " + id + " failed");
        } finally {
            ldap.recycleContext(dc);
        }
    }

     /**Delete all messages from the group chat
     * @param destination group chat
     */
    public void deleteMessages(String destination)throws Exception {
        String[] ids = getMessageIds(destination);
        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                try {
                    deleteMessage(destination, ids[i]);
                } catch (Exception e) {
                }
            } 
        }
    }

    /**Get the message
     * @param destination group chat
     * @param messageID of the message to be read
     * @return message content
     */
    public String getMessage(String destination, String messageID) throws Exception {
        String id = normalize(destination, _domain);
        Attributes attrs = ldap.load(_messageIDAttr + "=" + 
             DNUtil.escapeDNChars(messageID) + 
            ",uid=" + DNUtil.escapeDNChars(id) + "," + _searchBase);
        Attribute attr = attrs.get(_messageContentAttr);
        return attr.get().toString();
    }

    /** Get all message IDs for group chat
     * @param destination group chat
     * @return IDs, null if failed
     */
    public String[] getMessageIds(String destination) throws Exception {
        String base = "uid=" + DNUtil.escapeDNChars(normalize(destination, _domain)) + "," + _searchBase;
        return search(false, null, _messageIDAttr, base, _messageSearchFilter, messageAttributeArray);
    }

    /** Get all messages for group chat
     * @param destination group chat
     * @return messages, null if failed
     */
    public String[] getMessages(String destination) throws Exception {
        List msg = new ArrayList();
        String[] msgId = getMessageIds(destination);
        if (msgId == null) {
            return null;
        }
        for (int i = 0; i < msgId.length; i++) {
            String m = getMessage(destination, msgId[i]);
            if (m != null) {
                msg.add(m);
            }
        }
        if (msg.size() == 0) {
            return null;
        }
        String [] messages = new String[msg.size()];
        return (String[]) msg.toArray(messages);
    }

    public Map getFilterEvaluators() throws Exception {
        return new HashMap();
    }
}
