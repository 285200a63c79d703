/*
 * Converts one user's or one server's legacy stored data into XMPP-shaped elements and persists
 * them through storage providers. Four per-user methods each take legacy text: conference roster
 * XML becomes bookmark storage, news roster XML becomes pubsub affiliations, a properties roster
 * becomes private settings plus a roster, and a presence ACL becomes a privacy list. Two
 * server-wide methods walk numbered room and topic entries in a Properties object and read
 * matching ACL files, saving MUC or pubsub configuration and affiliations for each. The methods
 * share only the static name constants and are independent, so they can be called in any order.
 */
package com.meltatra.im.server;

import com.sun.im.provider.ConferenceStorageProvider;
import com.sun.im.provider.UserSettingsStorageProvider;
import com.sun.im.service.CollaborationPrincipal;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jabberstudio.jso.Extension;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.JSOImplementation;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.x.core.PrivacyItem;
import org.jabberstudio.jso.x.core.RosterItem;
import org.jabberstudio.jso.x.core.RosterQuery;
import org.jabberstudio.jso.x.xdata.XDataField;
import org.jabberstudio.jso.x.xdata.XDataForm;
import org.netbeans.lib.collab.util.StringUtility;
import org.netbeans.lib.collab.xmpp.JIDUtil;
import org.netbeans.lib.collab.xmpp.jso.iface.x.pubsub.PubSubQuery;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Migrates legacy rosters, presence ACLs, LDAP groups, bookmarks, conference rooms
 * and pubsub topics to XMPP storage.
 */
public class MigrateRoster {
    /**
     * Tag names looked up in the legacy roster XML and written into the generated roster,
     * ldapgroup and privacy elements.
     */
    public static final String ELEMENT_IQ = "iq";
    public static final String ELEMENT_QUERY = "query";
    public static final String ELEMENT_ITEM = "item";
    public static final String ELEMENT_GROUP = "group";

    /**
     * Attribute names read from legacy items and set on output elements; ATTRIBUTE_SUBSCRIPTION is
     * also written on pubsub entities.
     */
    public static final String ATTRIBUTE_SUBSCRIPTION = "subscription";
    public static final String ATTRIBUTE_NAME = "name";
    public static final String ATTRIBUTE_JID = "jid";
    public static final String ATTRIBUTE_TYPE = "type";
    
    /**
     * migratePresenceAcl uses this both as the name of its single privacy list and in the default
     * element, so the generated list is the user's default.
     */
    public static final String MIGRATED_PRIVACY_NAME = "migrated";
    
    /**
     * Qualified names of the extension roots the migrations build; the two sun: names back the
     * private settings keys private_sunmsgr and private_sunldapgrp.
     */
    public static final NSI STORAGE_BOOKMARK_NAME = new NSI("storage", "storage:bookmarks");
    public static final NSI NEWS_NAME = new NSI("pubsub", "http://jabber.org/protocol/pubsub");
    public static final NSI PRIVACY_NAME = new NSI("query", "jabber:iq:privacy");
    public static final NSI SUN_PRIVATE_SUNMSGR_NAME = new org.jabberstudio.jso.NSI("sunmsgr", "sun:xmpp:properties");
    public static final NSI SUN_PRIVATE_LDAPGROUP_NAME = new org.jabberstudio.jso.NSI("sunldapgrp", "sun:xmpp:ldapgroups");
    
    /**
     * Key prefixes of the legacy properties roster: "custom.<x>" holds a group name,
     * "cust.usr.num.<grpkey>" its member count, and "custusr.<grpkey><n>" member n; a member value
     * starting with "g:" names an LDAP group rather than a user.
     */
    private static final String ID_CUST_GROUP = "custom.";        // Custom group IDs
    private static final String ID_CUST_USER = "custusr.";        // Prefix to indicate a custom userID
    private static final String ID_CUST_USER_COUNT = "cust.usr.num."; // Prefix to indicate the number of users in custom group
    private static final String ID_CUST_LDAP_GROUP = "g:";        // Custom ldap group
    
    /** Creates a new instance of MigrateRoster */
    public MigrateRoster() {
    }
    
    /**
     * Converts a legacy conference roster into bookmark storage
     * 
     * @param user the user owning the roster
     * @param xml the legacy roster
     */
    public static StreamElement migrateConferenceRoster(CollaborationPrincipal user, String xml, UserSettingsStorageProvider us) {
        // A null roster yields null and nothing is saved.
        if (xml == null) {
            return null;
        }
        if (Log.dbgon()) Log.debug("[MigrateRoster] migrateConferenceRoster: "+xml);        
        JSOImplementation jso = JSOImplementation.getInstance();

        try {
            // External general and parameter entities are switched off and entity references are
            // not expanded, so the parsed tree comes only from the given string.
            DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
            fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
            fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            fac.setExpandEntityReferences(false);
            DocumentBuilder builder = fac.newDocumentBuilder();
            StringReader strReader = new StringReader(xml);
            strReader.ready();
            InputSource inputSrc = new InputSource(strReader);
            Document doc = builder.parse(inputSrc);

            StreamDataFactory sdf = jso.createDataFactory();   
            Extension n = sdf.createExtensionNode(STORAGE_BOOKMARK_NAME);
            // getElementsByTagName matches item elements at any depth, so every item in the
            // document is migrated regardless of how it is nested.
            NodeList items = doc.getElementsByTagName(ELEMENT_ITEM);
            for (int i=0;i<items.getLength();i++) {
                Element elt = (Element)items.item(i);
                NamedNodeMap nnm = elt.getAttributes();
                String jid = null;
                String name = null;
                Node nc;
                nc = nnm.getNamedItem(ATTRIBUTE_JID);
                if (nc != null) {
                    jid = nc.getNodeValue();
                }
                // Move the room to the muc subdomain
                String domain = StringUtility.getDomainFromAddress(jid, null);
                String local = StringUtility.getLocalPartFromAddress(jid);
                jid = StringUtility.appendDomainToAddress(local, "muc." + domain);

                nc = nnm.getNamedItem(ATTRIBUTE_NAME);
                if (nc != null) {
                    name = nc.getNodeValue();
                }
                if (Log.dbgon()) {
                    Log.debug("[MigrateRoster] conference jid: "+jid);
                }
                if (Log.dbgon()) {
                    Log.debug("[MigrateRoster] conference name: "+name);
                }                
                // Each legacy item becomes one conference bookmark carrying the room name, the
                // rewritten jid and the owner's display name as nick.
                StreamElement e = sdf.createElementNode(new NSI("conference", null), null);
                e.setAttributeValue("name",name);
                e.setAttributeValue("jid",jid);
                e.addElement("nick").addText(user.getDisplayName());
                n.add(e);
            }
            // The bookmarks are saved under "private_storage" before being returned; any parse,
            // lookup or save exception returns null, so the caller cannot tell which step failed.
            us.savePrivateSettings(user, "private_storage", n.toString());
            return n;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Converts a legacy news roster into pubsub subscriptions
     * 
     * @param user the user owning the roster
     * @param xml the legacy roster
     */
    public static String migrateNewsRoster(CollaborationPrincipal user, String xml,UserSettingsStorageProvider us) {
        // A null roster is returned unchanged and nothing is saved.
        if (xml == null) {
            return xml;
        }
        if (Log.dbgon()) Log.debug("[MigrateRoster] migrateNewsRoster: "+xml);        
        JSOImplementation jso = JSOImplementation.getInstance();

        try {
            DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
            fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
            fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            fac.setExpandEntityReferences(false);
            DocumentBuilder builder = fac.newDocumentBuilder();
            StringReader strReader = new StringReader(xml);
            strReader.ready();
            InputSource inputSrc = new InputSource(strReader);
            Document doc = builder.parse(inputSrc);

            StreamDataFactory sdf = jso.createDataFactory();   
            // Builds pubsub > affiliations > entity, with one entity per legacy item.
            Extension n = sdf.createExtensionNode(NEWS_NAME);
            StreamElement se = sdf.createElementNode(new NSI("affiliations",null), null);
            n.add(se);
            NodeList items = doc.getElementsByTagName(ELEMENT_ITEM);
            for (int i=0;i<items.getLength();i++) {
                Element elt = (Element)items.item(i);
                NamedNodeMap nnm = elt.getAttributes();
                String jid = null;
                String name = null;
                Node nc;
                nc = nnm.getNamedItem(ATTRIBUTE_JID);
                if (nc != null) {
                    jid = nc.getNodeValue();
                }

                nc = nnm.getNamedItem(ATTRIBUTE_NAME);
                if (nc != null) {
                    name = nc.getNodeValue();
                }
                if (Log.dbgon()) {
                    Log.debug("[MigrateRoster] news jid: "+jid);
                }
                if (Log.dbgon()) {
                    Log.debug("[MigrateRoster] news name: "+name);
                }                
                StreamElement e = sdf.createElementNode(new NSI("entity",null), null);
                e.setAttributeValue("affiliation","none");
                // The entity jid is always the owning user's JID (the principal is cast to
                // IMPrincipal); the legacy item's jid attribute is only logged.
                e.setAttributeValue("jid",((IMPrincipal)user).getJID().toString());
                String id = StringUtility.appendDomainToAddress(name,"pubsub."+NMS.getName());
                e.setAttributeValue("node", NewsHandler.decode(id));
                e.setAttributeValue(ATTRIBUTE_SUBSCRIPTION,"subscribed");
                se.add(e);
            }
            // On success the new XML is saved and returned; on any exception the original legacy
            // text is returned instead.
            us.saveNewsRoster(user, n.toString());
            return n.toString();
        } catch (Exception e) {
            return xml;
        }
    }
    
     /** Migrate the property roster
     * 
     */
    public static Map migratePropertiesRoster(StreamEndPoint session, CollaborationPrincipal user, String s, UserSettingsStorageProvider us) {
        // Returns null for null input and for any exception outside the per-member lookups, which
        // are caught individually.
        if (s == null)
            return null;
        if (Log.dbgon()) Log.debug("[MigrateRoster] migratePropertyRoster: "+s);        
        JSOImplementation jso = JSOImplementation.getInstance();
        java.util.Properties p = new Properties();
        // rosterMap and groupMap collect one element per member id across all custom groups;
        // subscribedList keeps the resolved principal for each roster JID so they can be
        // auto-subscribed afterwards.
        Map<String,RosterItem> rosterMap = new HashMap<String,RosterItem>();
        Map<String,StreamElement> groupMap = new HashMap<String, StreamElement>();
        Map<JID,CollaborationPrincipal> subscribedList = new HashMap<JID,CollaborationPrincipal>();
        try {
            StreamDataFactory sdf = jso.createDataFactory();   
            org.jabberstudio.jso.Extension msgrExt =  sdf.createExtensionNode(SUN_PRIVATE_SUNMSGR_NAME);
            RosterQuery rosExt = (RosterQuery)sdf.createExtensionNode(RosterQuery.NAME, RosterQuery.class);
            org.jabberstudio.jso.Extension grpExt =  sdf.createExtensionNode(SUN_PRIVATE_LDAPGROUP_NAME);
            
            // Every property is visited in hash order, but each group fetches its count and
            // members directly with getProperty, so visiting order does not change the result.
            p.load(new ByteArrayInputStream(s.getBytes("UTF-8"))); 
            if (p == null)
                return null;
            
            for(Iterator i = p.entrySet( ).iterator( ); i.hasNext( ); ) {
                Map.Entry e = (Map.Entry)i.next( );
                String prop = (String)e.getKey();
                // Custom groups: users go to the roster, LDAP groups to the ldapgroup extension
                if (prop.startsWith( ID_CUST_GROUP ) == true){
                    String grp = (String)e.getValue();
                    String grpkey = grp.replace(' ', '_');
                    String sCount = p.getProperty( ID_CUST_USER_COUNT + grpkey );
                    // A group with no count entry, or a count that does not parse as an integer,
                    // contributes nothing.
                    if (sCount == null) continue;      // no users for group
                    int num;
                    try { num = Integer.parseInt( sCount ); } catch( Exception ex ) { continue; }
                    for( int n=0; n<num; n++ ) {
                        String id;      // User identifier in the group
                        String usrkey = ID_CUST_USER + grpkey + Integer.toString(n);
                        id = p.getProperty( usrkey );
                        // Missing member positions are skipped, so gaps in the numbering are
                        // tolerated.
                        if (id == null) continue;
                        // The "g:" prefix is stripped and the remainder is the groupMap key and
                        // the id passed to RealmManager.getGroup.
                        if (id.startsWith( ID_CUST_LDAP_GROUP ) == true ){
                            id = id.substring( ID_CUST_LDAP_GROUP.length() );
                            // An LDAP group already seen in another custom group gets one more
                            // group child, so a single ldapgroup element lists every custom group
                            // it belongs to.
                            if ( groupMap.containsKey( id ) == true ) {
                                StreamElement se = (StreamElement)groupMap.get( id );
                                StreamElement group = se.addElement( ELEMENT_GROUP );
                                group.addText(grp);
                                groupMap.put(id,se);
                            } else {
                                try {
                                    // If the group lookup throws, the exception is swallowed and
                                    // that group is left out of the output.
                                    NMSGroup g = RealmManager.getGroup(session.getUser(), id, false);
                                    String displayName = g.getDisplayName();
                                    StreamElement se = sdf.createElementNode(new NSI("ldapgroup",null), null);
                                    se.setAttributeValue(ATTRIBUTE_NAME,displayName);
                                    se.setAttributeValue(ATTRIBUTE_JID,JIDUtil.encodedJID(id).toString());
                                    StreamElement group = se.addElement( ELEMENT_GROUP );
                                    group.addText(grp);
                                    groupMap.put(id, se);
                                } catch( Exception exp ) {
                                }
                            }
                        }
                        else {
                            // A user already added through another group keeps one RosterItem that
                            // accumulates each group name.
                            if ( rosterMap.containsKey( id ) == true ) {
                                RosterItem item = (RosterItem)rosterMap.get( id );
                                item.addGroup(grp);
                                rosterMap.put(id,item);
                            } else {
                                try {
                                    // Members that RealmManager cannot resolve throw here and are
                                    // silently omitted from both the roster and the auto-subscribe
                                    // list.
                                    CollaborationPrincipal principal = RealmManager.getUser(id);
                                    String displayName = principal.getDisplayName();
                                    JID jid = new JID(id);
                                    RosterItem item = rosExt.createItem(jid);
                                    item.setDisplayName(displayName);
                                    // Migrated contacts are written with a two-way subscription,
                                    // matching the auto-subscribe step that follows.
                                    item.setSubscription(RosterItem.BOTH);
                                    item.addGroup(grp);
                                    subscribedList.put(jid,principal);
                                    rosterMap.put(id,item);
                                } catch( Exception exc ) {
                                }
                            }
                        }
                    }
                } else if (prop.startsWith(ID_CUST_USER_COUNT) ||
                           prop.startsWith(ID_CUST_USER)) {
                    continue;
                } else {
                    // Any other key becomes a property element with a value child inside the
                    // sunmsgr extension.
                    StreamElement se = sdf.createElementNode(new NSI("property",null), null);
                    se.setAttributeValue(ATTRIBUTE_NAME, prop);
                    StreamElement value = se.addElement("value");
                    value.addText((String)e.getValue());
                    msgrExt.add(se);
                }
            }
            
            // The returned map holds the three extensions under "private_sunmsgr",
            // "private_sunldapgrp" and "private_roster"; each is saved in that order before
            // auto-subscription starts.
            Map m = new HashMap();
            m.put("private_sunmsgr",msgrExt);
            us.savePrivateSettings(user, "private_sunmsgr", msgrExt.toString());
            // Group and roster elements are attached only after every property has been read, so
            // each element carries its complete group list.
            Collection ldapGroups = groupMap.values();
            Iterator i = ldapGroups.iterator();
            while (i.hasNext()) {
                grpExt.add((StreamElement)i.next());
            }
            m.put("private_sunldapgrp", grpExt);
            us.savePrivateSettings(user, "private_sunldapgrp", grpExt.toString());
            Collection rosters = rosterMap.values();
            Iterator i1 = rosters.iterator();
            while (i1.hasNext()) {
                rosExt.add((StreamElement)i1.next());
            }
            m.put("private_roster",rosExt);
            us.saveRoster(user, rosExt.toString());
            
            // Auto-subscribe the migrated contacts
            if ( ((subscribedList != null) && !subscribedList.isEmpty()) ) {
                PresenceHandler ph = NMS.get().getClientPacketDispatcher().presenceHandler;
                JID userJID = ((IMPrincipal)user).getJID();
                Iterator itr = subscribedList.keySet().iterator();
                while (itr.hasNext()) {
                    JID jid = (JID) itr.next();
                    BaseUser principal = (BaseUser) subscribedList.get(jid);
                    if (Log.dbgon()) {
                        Log.debug("[MigrateRoster] autosubscribe for "+ jid);
                    }
                    // Passes the session, the owner's JID, the contact JID and both principals,
                    // with false as the final argument.
                    ph.autoSubscribed(session, userJID, jid, (BaseUser) user, principal, false);
                }
            }
            return m;
        } catch (Exception e) {
            return null;
        }        
    }
    
    /**
     * Converts a legacy presence acl into a privacy list
     * 
     * @param user the user owning the acl
     * @param s the legacy acl
     */
    public static String migratePresenceAcl(CollaborationPrincipal user, String s, UserSettingsStorageProvider us) {
        // A null ACL is returned as null and nothing is saved.
        if (s == null) {
            return s;
        }
        if (Log.dbgon()) Log.debug("[MigrateRoster] migratePresenceAcl: "+s);
        StringReader sr = new StringReader(s);
        BufferedReader reader = new BufferedReader(sr);
        JSOImplementation jso = JSOImplementation.getInstance();

        StreamDataFactory sdf = jso.createDataFactory();        
        Extension n = sdf.createExtensionNode(PRIVACY_NAME);
        // Output shape: query > list name="migrated" > item*, followed by a default element naming
        // the same list.
        StreamElement e = sdf.createElementNode(new NSI("list", null), null);
        e.setAttributeValue(ATTRIBUTE_NAME,MIGRATED_PRIVACY_NAME);
        n.add(e);
        
        try {
            String line;
            // Before any "d" line is read, listed entries are denied and everyone else is allowed.
            String action = PrivacyItem.DENY.toString();
            String defaultAction = PrivacyItem.ALLOW.toString();
            int order = 0;
            Vector v = new Vector();
            
            // Each non-blank line is "type:value", split on colons; lines with fewer than two
            // tokens are skipped and any further tokens are ignored.
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.equals("")) {
                    continue;
                }
                StringTokenizer st = new java.util.StringTokenizer(line, ":");
                if (st.countTokens() < 2) {
                    continue;
                }
                String type = st.nextToken();
                type = type.trim();
                String value = st.nextToken();
                value = value.trim();
                
                // "d:true" denies the listed entries and allows the rest, and any other value
                // reverses this; the actions are applied only after the loop, so the last "d" line
                // wins wherever it appears.
                if ("d".equals(type)) {
                    action = "true".equalsIgnoreCase(value) ? PrivacyItem.DENY.toString() : PrivacyItem.ALLOW.toString();
                    defaultAction = "true".equalsIgnoreCase(value) ? PrivacyItem.ALLOW.toString() : PrivacyItem.DENY.toString();
                    continue;
                }
                
                String jid = null;
                try {
                    // "g" values resolve through RealmManager.getGroup and "u" values through
                    // RealmManager.getUser; a null lookup skips the line and a thrown lookup error
                    // is swallowed.
                    if ("g".equals(type)) {
                        NMSGroup principal = RealmManager.getGroup(user, value, false);
                        if (principal == null) {
                            continue;
                        }
                        jid = ((IMPrincipal)principal).getJID().toString();
                    }
                    else if ("u".equals(type)) {
                        CollaborationPrincipal principal = RealmManager.getUser(value);
                        if (principal == null) {
                            continue;
                        }
                        jid = ((IMPrincipal)principal).getJID().toString();
                    }
                    // Resolved JIDs are kept in file order, which becomes their order in the
                    // privacy list.
                    v.add(jid);
                } catch (Exception excp) {
                }
            }
        
            // Each collected JID becomes a jid-typed item with the shared action and an order
            // counting up from 0.
            Enumeration ele = v.elements();
            while (ele.hasMoreElements()) {
                String jid = (String) ele.nextElement();
                StreamElement item = sdf.createElementNode(new NSI("item", null), null);
                item.setAttributeValue(ATTRIBUTE_TYPE, "jid");
                item.setAttributeValue("value", jid);
                item.setAttributeValue("action", action);
                item.setAttributeValue("order", Integer.toString(order));
                order++;
                // The presence-out child limits the item to outgoing presence, so only presence
                // visibility is governed.
                item.addElement("presence-out");
                e.add(item);
            }
            // A typeless catch-all item comes last, e.g. two listed users take orders 0 and 1 and
            // this item takes order 2 with the default action.
            StreamElement item = sdf.createElementNode(new NSI("item", null), null);
            item.setAttributeValue("action", defaultAction);
            item.setAttributeValue("order", Integer.toString(order));
            item.addElement("presence-out");
            e.add(item);
            
            StreamElement d = sdf.createElementNode(new NSI("default", null), null);
            d.setAttributeValue(ATTRIBUTE_NAME,MIGRATED_PRIVACY_NAME);
            n.add(d);
            // The whole query is saved as the user's privacy data; any exception while reading,
            // resolving or saving returns null.
            us.savePrivacy(user, n.toString());
        } catch (Exception ex) {
            return null;
        }
        return n.toString();
    }
    
    /**
     * Migrates legacy conference rooms and their acl files to muc configuration and affiliations.
     */
    public static Properties migrateMuc(ConferenceStorageProvider provider,Properties p) throws Exception  {
        // Reads legacy room entries from p and returns a Properties whose keys are the new room
        // JIDs.
        JSOImplementation jso = JSOImplementation.getInstance();
        StreamDataFactory sdf = jso.createDataFactory();        
        java.io.BufferedReader reader = null;
        java.io.File dir = null;
        Properties props = new Properties();
        if (Log.dbgon()) Log.debug("[MigrateRoster] migrateMuc: "+p);
        try {
            // Per-room ACL files are looked up in the "acls" directory under NMS.getDBDir().
            dir = new java.io.File(NMS.getDBDir(), "acls");
            int roomndx=1;
            // Rooms are read as room1, room2 and so on; the first missing index ends the loop and
            // returns props, so later entries after a gap are not read, and a value equal to
            // "error" also ends it.
            while (true) {
                String s = p.getProperty("room"+roomndx,"error");
                if (s.equals("error")) return props;

                String local = StringUtility.getLocalPartFromAddress(s);
                String domain = StringUtility.getDomainFromAddress(s, NMS.getName());

                String id = StringUtility.appendDomainToAddress(local, "muc." + domain);
                
                // Every room found is recorded with the value "TBD", whether or not it has an ACL
                // file.
                props.put(id, "TBD");

                // Starts from GroupChatHandler's default configuration form and marks the room
                // persistent when that field exists.
                XDataForm xdf = GroupChatHandler.getDefaultConfigForm(sdf);
                XDataField persist = xdf.getField("muc#roomconfig_persistentroom");
                if (persist != null) persist.setValue("1");
                xdf.add(persist);


                Extension n = sdf.createExtensionNode(new NSI("query","http://jabber.org/protocol/muc#admin"));
                java.io.File af = null;
                // The ACL file is named from the local part, e.g. "roomlobby.acl" for room
                // "lobby".
                String s1 = "room"+local+".acl";
                af = new java.io.File(dir,s1);
                // Configuration and affiliations are saved only when an ACL file exists; rooms
                // without one appear only in the returned Properties.
                if (af.exists()) {
                    reader = new java.io.BufferedReader(new java.io.FileReader(af));
                    String line;
                    StreamElement e;
                    Map m = new HashMap();
                    // Stays 0 when the file has no "d" line, which makes both privilege thresholds
                    // below grant member.
                    int defaultAccess = 0;

                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        if (line.equals(""))
                            continue;
                        StringTokenizer st = new java.util.StringTokenizer(line, ":");
                        if (st.countTokens() < 2)
                            continue;
                        String type = st.nextToken();
                        type = type.trim();
                        String value = st.nextToken();
                        value = value.trim();
                        
                        // Default access 1 makes the room members-only and unmoderated, 2
                        // moderated but open, and 4 or 6 neither; other values leave the form as
                        // it was.
                        if ("d".equals(type)) {
                            defaultAccess = Integer.parseInt(value);
                            switch (defaultAccess) {
                                case 4:
                                case 6:
                                    XDataField mem = xdf.getField("muc#roomconfig_membersonly");
                                    if (mem != null) {
                                        mem.setValue("0");
                                    }
                                    XDataField mod = xdf.getField("muc#roomconfig_moderatedroom");
                                    if (mod != null) {
                                        mod.setValue("0");
                                    }
                                    break;
                                case 1:
                                    XDataField mem1 = xdf.getField("muc#roomconfig_membersonly");
                                    if (mem1 != null) {
                                        mem1.setValue("1");
                                    }
                                    XDataField mod1 = xdf.getField("muc#roomconfig_moderatedroom");
                                    if (mod1 != null) {
                                        mod1.setValue("0");
                                    }
                                    break;
                                case 2:
                                    XDataField mod2 = xdf.getField("muc#roomconfig_moderatedroom");
                                    if (mod2 != null) {
                                        mod2.setValue("1");
                                    }
                                    XDataField mem2 = xdf.getField("muc#roomconfig_membersonly");
                                    if (mem2 != null) {
                                        mem2.setValue("0");
                                    }
                                    break;
                            }                            
                            continue;
                        }
                        
                        // For "u" and "g" lines the third token is the privilege; if it is
                        // missing, nextToken throws and the outer catch ends the whole migration
                        // with null.
                        if ("u".equals(type)) {
                            String privilege = st.nextToken();
                            privilege = privilege.trim();
                            String jid = StringUtility.appendDomainToAddress(value,domain);
                            // Entries are keyed by JID, so a later line for the same user or group
                            // replaces an earlier privilege.
                            m.put(jid,privilege);
                            continue;
                        }
                        
                        if ("g".equals(type)) {
                            String privilege = st.nextToken();
                            privilege = privilege.trim();
                            String jid = JIDUtil.encodedJID(null,domain,value).toString();
                            m.put(jid,privilege);
                            continue;
                        }
                    }
                    // Now iterate through map, converting the privilege to affiliations
                    Set keys = m.keySet();
                    Iterator i = keys.iterator();
                    while (i.hasNext()) {
                        String jid = (String)i.next();
                        String priv = (String)m.get(jid);
                        int access = Integer.parseInt(priv);
                        String affiliation = null;
                        switch (access) {
                            case 2:
                                if ( defaultAccess < 2) affiliation="member";
                                else affiliation="none";
                                break;
                            case 4:
                            case 6:
                                if ( defaultAccess < 4) affiliation="member";
                                else affiliation="none";
                                break;
                            case 8:
                                affiliation="admin";
                                break;
                            case 1:
                                affiliation="outcast";
                                break;
                        }
                        e = sdf.createElementNode(new NSI("item", null), null);
                        e.setAttributeValue("jid",jid);
                        e.setAttributeValue("affiliation", affiliation);
                        n.add(e);
                    }
                    // The room's configuration form and its muc#admin affiliation query are saved
                    // under the room id.
                    provider.saveConfiguration(id,xdf.toString());
                    provider.saveAffiliations(id,n.toString());
                }
                roomndx++;
            }
        }  catch (Exception excep) {
            // Any failure logs and returns null; rooms saved before the failure remain saved.
            Log.info("Failed to migrate muc: "+excep.toString());
            return null;
        }
    }
    
    /**
     * Migrates legacy news topics and their acl files to pubsub configuration and affiliations.
     */
    public static Properties migratePubsub(ConferenceStorageProvider provider, Properties p) throws Exception {
        // Mirrors migrateMuc for news topics, reading topic1, topic2 and so on from p and
        // returning the new pubsub node ids.
        JSOImplementation jso = JSOImplementation.getInstance();
        StreamDataFactory sdf = jso.createDataFactory();        
        Properties props = new Properties();
        java.io.BufferedReader reader = null;
        java.io.File dir = null;
        if (Log.dbgon()) Log.debug("[MigrateRoster] migratePubsub: "+p);
        
        try {
            dir = new java.io.File(NMS.getDBDir(), "acls");
            int topicndx=1;
            while (true) {
                // The first missing topic index, or a value equal to "error", ends the loop and
                // returns props.
                String s = p.getProperty("topic"+topicndx, "error");
                if (s.equals("error")) return props;

                String local = StringUtility.getLocalPartFromAddress(s);
                String domain = StringUtility.getDomainFromAddress(s, NMS.getName());

                String id = StringUtility.appendDomainToAddress(local, "pubsub." + domain);
                props.put(id, "TBD");
                
                // NewsHandler's default configuration is tagged with the decoded node id, and its
                // data form is switched to a submit form for storage.
                StreamElement config = NewsHandler.getDefaultConfiguration(sdf);
                
                PubSubQuery pubsubquery = (PubSubQuery)sdf.createExtensionNode(new NSI("pubsub","http://jabber.org/protocol/pubsub#owner"));
                config.setAttributeValue("node", NewsHandler.decode(id));
                XDataForm xform = (XDataForm) config.getFirstElement(XDataForm.NAME);
                xform.setType(XDataForm.SUBMIT);
                
                // The publish and subscription model fields are set by the "d" line of the ACL
                // file.
                XDataField pubField = xform.getField("pubsub#publish_model");
                XDataField subField = xform.getField("pubsub#subscription_model");
                
                Extension n = sdf.createExtensionNode(new NSI("pubsub","http://jabber.org/protocol/pubsub"));
                java.io.File af = null;
                // The ACL file is "topic<local>.acl" in the same acls directory; nothing is saved
                // for topics without one.
                String s1 = "topic"+local+".acl";
                af = new java.io.File(dir,s1);
                if (af.exists()) {
                    String line;
                    reader = new java.io.BufferedReader(new java.io.FileReader(af));
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        if (line.equals(""))
                            continue;
                        StringTokenizer st = new java.util.StringTokenizer(line, ":");
                        if (st.countTokens()<2)
                            continue;
                        String type = st.nextToken();
                        type = type.trim();
                        String value = st.nextToken();
                        value = value.trim();
                        String jid = null;
                        // User values are placed on the topic's own domain; group values are
                        // encoded through JIDUtil with that domain.
                        if ("u".equals(type)) {
                            jid = StringUtility.appendDomainToAddress(value, domain);
                        } else if ("g".equals(type)) {
                            jid = JIDUtil.encodedJID(null,domain,value).toString();
                        } else if ("d".equals(type)) {
                            int access = Integer.parseInt(value);
                            switch (access) {
                                case 1:
                                    pubField.setValue("publishers");
                                    subField.setValue("whitelist");
                                    break;
                                case 2:
                                    pubField.setValue("publishers");
                                    subField.setValue("open");
                                    break;
                                case 4:
                                case 6:
                                    pubField.setValue("open");
                                    subField.setValue("open");
                                    break;
                                case 8:
                                    pubField.setValue("open");
                                    subField.setValue("open");
                                    break;
                            }                            
                            continue;
                        } else {
                            // Lines of any other type are ignored.
                            continue;
                        }
                        // The third token maps to an affiliation: 2 gives none, 4 or 6 publisher,
                        // 8 owner and 1 outcast; a missing token or non-number fails the whole
                        // call through the outer catch.
                        String privilege = st.nextToken();
                        privilege = privilege.trim();
                        int access = Integer.parseInt(privilege);
                        String affiliation = null;
                        switch (access) {
                            case 2:
                                affiliation="none";
                                break;
                            case 4:
                            case 6:
                                affiliation="publisher";
                                break;
                            case 8:
                                affiliation="owner";
                                break;
                            case 1:
                                affiliation="outcast";
                                break;
                        }
                        // Each affiliation gets its own entities element naming the node, with
                        // subscription "none".
                        StreamElement e = sdf.createElementNode(new NSI("entities", null), null);
                        e.setAttributeValue("node", NewsHandler.decode(id));
                        StreamElement se = sdf.createElementNode(new NSI("entity",null), null);
                        se.setAttributeValue("affiliation",affiliation);
                        se.setAttributeValue("jid",jid);
                        se.setAttributeValue(ATTRIBUTE_SUBSCRIPTION,"none");
                        e.add(se);
                        n.add(e);
                    }
                    // The option lists are removed from both model fields before the configuration
                    // is wrapped in the owner query and saved.
                    subField.clearOptions();
                    pubField.clearOptions();
                    pubsubquery.add(config);
                    provider.saveConfiguration(id,pubsubquery.toString());
                    provider.saveAffiliations(id,n.toString());
                }
                topicndx++;
            }
        }  catch (Exception excep) {
            // Any failure logs and returns null; topics saved earlier keep their stored
            // configuration.
            Log.info("Failed to migrate pubsub: "+excep.toString());
            return null;
        }
    }
}
