/*
 * Implements the directory-backed realm. The constructor reads the LDAP host, search bases,
 * filters and attribute names from the server configuration once, and the methods then use them
 * for user and group lookup, searches, group membership, password authentication and
 * self-registration against an LDAP server. Each directory call borrows a context from the
 * LDAPPool held in ldap and returns it in a finally block, destroying it instead after a
 * CommunicationException; several lookups retry once after such a failure. Entries found become
 * LocalUser or NMSGroup objects, whose attributes are copied from the entry by setAttributes. The
 * static initializer builds the SASL mechanism list and factory map once per class load, shared by
 * every instance.
 */
package com.meltatra.im.server;

import com.meltatra.im.server.sasl.PlainSASLProvider;
import com.meltatra.im.server.util.RenegadeLDIF;
import com.sun.im.provider.ConferenceStore;
import com.sun.im.provider.MultiDomainRealm;
import com.sun.im.provider.NewsStorageProvider;
import com.sun.im.provider.PolicyProvider;
import com.sun.im.provider.RealmException;
import com.sun.im.provider.RealmSearchResults;
import com.sun.im.provider.SASLRealm;
import com.sun.im.provider.SASLServerProvider;
import com.sun.im.provider.SASLServerProviderFactory;
import com.sun.im.provider.UserSettingsStorageProvider;
import com.sun.im.service.CollaborationGroup;
import com.sun.im.service.CollaborationPrincipal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.LimitExceededException;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.netbeans.lib.collab.util.StringUtility;

public class LDAPRealm implements MultiDomainRealm, SASLRealm {

    /**
     * Configuration keys that the constructor passes to ServerConfig.getSetting; for most of them
     * a matching ...Def constant below supplies the value used when the key is not set.
     */
    private final static String rootConfigName = "iim_ldap.searchbase";
    private final static String serverConfigName = "iim_ldap.host";
    private final static String usesslConfigName = "iim_ldap.usessl";
    private final static String groupSearchFilterName = "iim_ldap.groupbrowsefilter";
    private final static String userSearchFilterName = "iim_ldap.userbrowsefilter";
    private final static String searchByIDFilterName = "iim_ldap.usergroupbyidsearchfilter";
    private final static String searchByNameFilterName = "iim_ldap.usergroupbynamesearchfilter";
    private final static String searchByMailFilterName = "iim_ldap.usergroupbymailsearchfilter";
    private final static String allowWildCardInIdName = "iim_ldap.allowwildcardinuid";
    private final static String loginFilterName = "iim_ldap.loginfilter";
    private final static String userClassName = "iim_ldap.userclass";
    private final static String groupClassName = "iim_ldap.groupclass";
    private final static String groupDisplayAttrName = "iim_ldap.groupdisplay";
    private final static String userAttributesName = "iim_ldap.user.attributes";
    private final static String groupAttributesName = "iim_ldap.group.attributes";
    private final static String userDisplayAttrName = "iim_ldap.userdisplay";
    private final static String userUIDAttrName = "iim_ldap.useruidattr";
    private final static String groupMemberAttrName = "iim_ldap.groupmemberattr";
    private final static String userMailAttrName = "iim_ldap.usermailattr";
    private final static String userPasswordAttrName = "iim_ldap.userpasswordattr";
    private final static String groupMemberURLAttrName = "iim_ldap.groupmemberurlattr";
    private final static String roleFilterAttrName = "iim_ldap.rolefilterattr";
    private final static String roleDNAttrName = "iim_ldap.rolednattr";
    private final static String managedRoleObjectClassName = "iim_ldap.managedroleobjectclass";
    private final static String searchLimitName = "iim_ldap.searchlimit";
    private final static String ignoreDomainsName = "iim_ldap.ignoredomains";
    /**
     * Default filters. In the filter templates, {0} marks where the escaped search or login value
     * is substituted with StringUtility.replaceString.
     */
    private final static String groupSearchFilterDef = "(objectclass=groupofuniquenames)";
    private final static String userSearchFilterDef = "(objectclass=inetorgperson)";
    /**
     * The by-ID, by-mail and by-name defaults each OR a group branch with a person branch, so one
     * search can return both kinds of entry; search(String, String) then sorts them by
     * objectclass.
     */
    private final static String searchByIDFilterDef = "(|(&(objectclass=groupofuniquenames)(uid={0}))(&(objectclass=inetorgperson)(uid={0})))";
    private final static String searchByMailFilterDef = "(|(&(objectclass=groupofuniquenames)(mail={0}))(&(objectclass=inetorgperson)(mail={0})))";
    private final static String searchByNameFilterDef = "(|(&(objectclass=groupofuniquenames)(cn={0}))(&(objectclass=inetorgperson)(cn={0})))";
    private final static String loginFilterDef = "(&(objectclass=inetorgperson)(uid={0}))";
    private final static String userClassDef = "inetOrgPerson";
    private final static String groupClassDef = "groupOfUniqueNames";
    private final static String orgDepthName = "iim_ldap.orgdepth";

    private final static String groupDisplayAttrDef = "cn";
    private final static String userDisplayAttrDef = "cn";
    private final static String userUIDAttrDef = "uid";
    private final static String userMailAttrDef = "mail";
    private final static String userPasswordAttrDef = "userpassword";
    private final static String groupMemberAttrDef = "uniquemember";
    private final static String groupMemberURLAttrDef = "memberurl";
    private final static String managedRoleObjectClassDef = "nsManagedRoleDefinition";
    private final static String roleFilterAttrDef = "nsRoleFilter";
    private final static String roleDNAttrDef = "nsRoleDN";
    private final static String userDomainAttrDef = "sunPreferredDomain";

    /**
     * Static, so it is shared by every instance and holds whatever the most recently constructed
     * realm read. The value 0 makes getSearchBase(CollaborationPrincipal) return root unchanged.
     */
    private static int _orgDepth = 0;

    private static final String mechanismFactories = "iim_ldap.sasl.mechanism.factories";
    /**
     * Filled once by initializeSASL. This map ties each mechanism name to the factory that creates
     * its provider, and supportedMechanismsMap serves only as a membership set that
     * getSASLProvider checks before anything else.
     */
    private static Map saslServerProviderFactories = new HashMap();
    private static String[] supportedMechanisms = null;
    private static Map supportedMechanismsMap = new HashMap();
    public static final String PLAIN_SASL_MECHANISM = "PLAIN";

    /**
     * Attributes requested from the directory: userAttributeArray for single-user lookups,
     * groupAttributeArray for group reads, and userGroupAttributeArray for mixed user and group
     * searches. The constructor builds all three.
     */
    private String[] userAttributeArray = null;
    private String[] groupAttributeArray = null;
    private String[] userGroupAttributeArray = null;
    /**
     * Default search base for lookups, logins and searches without an explicit base; the
     * constructor strips the space after each comma so it can be joined with relative names.
     */
    String root = "";
    boolean _ignoreDomains = false;
    private String server = "";
    /**
     * A value of -1 disables search completely; a positive value becomes the count limit of each
     * search; any other value applies no limit.
     */
    private int searchLimit = 40;
    protected String groupSearchFilter = groupSearchFilterDef;
    protected String userSearchFilter = userSearchFilterDef;
    private String loginFilter = loginFilterDef;
    private String searchByNameFilter = searchByNameFilterDef;
    private String searchByIDFilter = searchByIDFilterDef;
    private String searchByMailFilter = searchByMailFilterDef;
    /**
     * Lowercased objectclass names. search(String, String) compares each entry's lowercased
     * objectclass values against these lists to decide whether the entry is a user or a group.
     */
    private ArrayList userClass = new ArrayList();
    private ArrayList groupClass = new ArrayList();
    /**
     * When false, the by-UID and by-mail searches strip every '*' from the pattern, so they cannot
     * match more than the literal value.
     */
    private boolean allowWildCardInId = false;
    String groupDisplayAttr = groupDisplayAttrDef;
    String userDisplayAttr = userDisplayAttrDef;
    String userUIDAttr = userUIDAttrDef;
    String userMailAttr = userMailAttrDef;
    String userPasswordAttr = userPasswordAttrDef;
    String groupMemberAttr = groupMemberAttrDef;
    String groupMemberURLAttr = groupMemberURLAttrDef;

    String roleFilterAttr = roleFilterAttrDef;
    String roleDNAttr = roleDNAttrDef;
    private String managedRoleObjectClass = managedRoleObjectClassDef;

    /**
     * Counts calls to authenticate; it is incremented under authCountLock so that concurrent
     * logins each get a distinct count.
     */
    int authcount;
    Integer authCountLock = new Integer(0);
    /**
     * Pool of directory contexts used by every method here except LDAPSimpleBindAuth, which binds
     * on a fresh connection with the user's own credentials.
     */
    LDAPPool ldap = LDAPPool.getDefault();
    boolean _usessl = false;
    HashSet userAttributeSet = new HashSet(7);  // for userAttributeArray and userGroupAttributeArray
    HashSet groupAttributeSet = new HashSet(7); // for count of groupAttributeArray
    // for self registration
    Attributes _regisAttributes;
    /**
     * True only after registration is enabled in the configuration, its attribute template has
     * loaded and the base DN has passed regisBaseValid. createUser, removeUser and
     * changeUserPassword do nothing while it is false.
     */
    boolean _regisEnabled = false;
    static String REGISTRATION_PROPERTIES = "registration.properties";
    static String REGISTRATION_LDIF = "registration.ldif";
    static final String regisEnableName = "iim.register.enable";
    static final String regisBaseName = "iim_ldap.register.basedn";
    static final String regisDomainName = "iim_ldap.register.domain";
    /**
     * _regisBase is the parsed DN under which createUser adds new entries; _regisDomain is the
     * domain given to the principals it returns.
     */
    Name _regisBase;
    String _regisDomain;
    /**
     * Storage providers chosen in the constructor from NMS.getPropStore(); the getters further
     * down return them unchanged.
     */
    private ConferenceStore _conferenceStore;
    private NewsStorageProvider _newsChannelStore;
    private UserSettingsStorageProvider _userStore;
    /**
     * Created lazily by getPolicyProvider and shared by every instance because it is static.
     */
    private static PolicyProvider _policyProvider = null;

    static {
        // Runs once when the class loads, before any constructor, so the SASL tables are ready for
        // every realm instance.
        initializeSASL();
    }

    public LDAPRealm() throws RealmException, FileNotFoundException,
            IOException, Exception {
        // Each setting falls back to its default when absent. The order matters: the attribute
        // sets are filled before the arrays are sized from them, and registration is set up last
        // because it needs root and the configured attribute names.
        ServerConfig sc = ServerConfig.getServerConfig();
        root = removeSpaces(sc.getSetting(rootConfigName, ""));
        server = sc.getSetting(serverConfigName, "");
        groupSearchFilter = sc.getSetting(groupSearchFilterName,
                groupSearchFilterDef);
        userSearchFilter = sc.getSetting(userSearchFilterName,
                userSearchFilterDef);
        loginFilter = sc.getSetting(loginFilterName, loginFilterDef);
        searchByIDFilter = sc.getSetting(searchByIDFilterName,
                searchByIDFilterDef);
        searchByMailFilter = sc.getSetting(searchByMailFilterName,
                searchByMailFilterDef);
        searchByNameFilter = sc.getSetting(searchByNameFilterName,
                searchByNameFilterDef);

        // A value that StringUtility.getBoolean rejects leaves _usessl at false rather than
        // failing construction.
        try {
            _usessl = StringUtility.getBoolean(sc.getSetting(usesslConfigName,
                    "false"));
        } catch (Exception se) {
        }

        // The configured lists are comma-separated, for example
        // "inetOrgPerson,organizationalPerson", and are lowercased because search(String, String)
        // lowercases each objectclass value before comparing.
        String vals = sc.getSetting(userClassName, userClassDef);
        StringTokenizer st = new StringTokenizer(vals, ",");
        while (st.hasMoreTokens()) {
            userClass.add(st.nextToken().toLowerCase());
        }

        vals = sc.getSetting(groupClassName, groupClassDef);
        st = new StringTokenizer(vals, ",");
        while (st.hasMoreTokens()) {
            groupClass.add(st.nextToken().toLowerCase());
        }

        // Running write index into userAttributeArray, reset to 0 before the group and merged
        // arrays are filled.
        int ix = 0;
        // The display, UID and mail attributes are always requested so createUser can read them;
        // the password attribute is not added here, so lookups return it only if it also appears
        // in the configured or schema lists.
        userDisplayAttr = sc.getSetting(userDisplayAttrName, userDisplayAttrDef);
        userAttributeSet.add(userDisplayAttr);
        userUIDAttr = sc.getSetting(userUIDAttrName, userUIDAttrDef);
        userAttributeSet.add(userUIDAttr);
        userMailAttr = sc.getSetting(userMailAttrName, userMailAttrDef);
        userAttributeSet.add(userMailAttr);
        userPasswordAttr = sc.getSetting(userPasswordAttrName, userPasswordAttrDef);

        // objectclass is requested because search(String, String) reads it from every result to
        // tell users from groups.
        userAttributeSet.add("objectclass");
        vals = sc.getSetting(userAttributesName, "");
        st = new StringTokenizer(vals, ",");
        while (st.hasMoreTokens()) {
            userAttributeSet.add(st.nextToken().toLowerCase());
        }

        // get IM/Presence attribute list from the directory schema for the LDAP store
        HashSet imAttr = new HashSet();
        HashSet presenceAttr = new HashSet();
        // With the property store set to 1, the same value that selects the LDAP-backed stores
        // below, user entries also carry the IM and presence attributes. These are read from the
        // optional (MAY) and required (MUST) lists of the sunimuser and sunpresenceuser class
        // definitions in the directory schema.
        if (NMS.getPropStore() == 1) {
            DirContext dc = null;
            NamingEnumeration valueEnum = null;
            try {
                dc = ldap.getContext();
                DirContext schema = dc.getSchema("");
                Attributes imAttrs = schema.getAttributes("ClassDefinition/sunimuser");
                // Get the Optional Attributes for this class
                Attribute imMay = imAttrs.get("MAY");
                if (imMay != null) {
                    valueEnum = imMay.getAll();
                    while (valueEnum.hasMore()) {
                        imAttr.add((String) valueEnum.next());
                    }
                }
                Attribute imMust = imAttrs.get("MUST");
                if (imMust != null) {
                    valueEnum = imMust.getAll();
                    while (valueEnum.hasMore()) {
                        imAttr.add((String) valueEnum.next());
                    }
                }
                // for presence data
                Attributes presenceAttrs = schema.getAttributes("ClassDefinition/sunpresenceuser");
                Attribute presenceMay = presenceAttrs.get("MAY");
                if (presenceMay != null) {
                    valueEnum = presenceMay.getAll();
                    while (valueEnum.hasMore()) {
                        presenceAttr.add((String) valueEnum.next());
                    }
                }
                Attribute presenceMust = presenceAttrs.get("MUST");
                if (presenceMust != null) {
                    valueEnum = presenceMust.getAll();
                    while (valueEnum.hasMore()) {
                        presenceAttr.add((String) valueEnum.next());
                    }
                }
            } catch (Exception e) {
                Log.error("[LDAP] failed to get sunIMUser and sunPresenceUser attributes name: "
                        + e.getMessage());
            } finally {
                // The enumeration is closed before the context goes back to the pool.
                if (null != valueEnum) {
                    try {
                        valueEnum.close();
                    } catch (Exception ce) { }
                }
                ldap.recycleContext(dc);
            }
        }

        // Sized as the sum of the three set sizes and filled in order: configured user attributes,
        // then IM attributes, then presence attributes. For example, sets of 5, 3 and 2 names give
        // 10 slots.
        userAttributeArray = new String[userAttributeSet.size()
                + imAttr.size() + presenceAttr.size()];
        Iterator userIter = userAttributeSet.iterator();
        while (userIter.hasNext()) {
            userAttributeArray[ix++] = (String) userIter.next();
        }
        Iterator imIter = imAttr.iterator();
        while (imIter.hasNext()) {
            userAttributeArray[ix++] = (String) imIter.next();
        }
        Iterator presenceIter = presenceAttr.iterator();
        while (presenceIter.hasNext()) {
            userAttributeArray[ix++] = (String) presenceIter.next();
        }

        // Group reads request the member list, the display name and the member URL. The member URL
        // is what createGroup uses to recognise a dynamic group.
        groupMemberAttr = sc.getSetting(groupMemberAttrName,
                groupMemberAttrDef);
        groupAttributeSet.add(groupMemberAttr);
        groupDisplayAttr = sc.getSetting(groupDisplayAttrName,
                groupDisplayAttrDef);
        groupAttributeSet.add(groupDisplayAttr);
        groupMemberURLAttr = sc.getSetting(groupMemberURLAttrName,
                groupMemberURLAttrDef);
        groupAttributeSet.add(groupMemberURLAttr);

        // Names used by createGroup to recognise role-based groups: an entry carrying the role
        // filter attribute, or one whose objectclass includes managedRoleObjectClass.
        roleFilterAttr = sc.getSetting(roleFilterAttrName, roleFilterAttrDef);
        roleDNAttr = sc.getSetting(roleDNAttrName, roleDNAttrDef);
        managedRoleObjectClass = sc.getSetting(managedRoleObjectClassName,
                managedRoleObjectClassDef);

        // Extra configured group attributes are lowercased like the user ones before they join the
        // set.
        vals = sc.getSetting(groupAttributesName, "");
        st = new StringTokenizer(vals, ",");
        while (st.hasMoreTokens()) {
            groupAttributeSet.add(st.nextToken().toLowerCase());
        }
        groupAttributeArray = new String[groupAttributeSet.size()];
        ix = 0;

        Iterator groupIter = groupAttributeSet.iterator();
        while (groupIter.hasNext()) {
            groupAttributeArray[ix++] = (String) groupIter.next();
        }

        // merge userAttributeSet with other attrs present in Groups or
        // PresenceUser or IMUser
        userAttributeSet.addAll(imAttr);
        userAttributeSet.addAll(presenceAttr);
        userAttributeSet.addAll(groupAttributeSet);
        userAttributeSet.add("objectclass");

        userGroupAttributeArray = new String[userAttributeSet.size()];
        ix = 0;
        Iterator userGroupIter = userAttributeSet.iterator();
        while (userGroupIter.hasNext()) {
            userGroupAttributeArray[ix++] = (String) userGroupIter.next();
        }

        // A non-numeric limit makes Integer.parseInt throw NumberFormatException, which leaves the
        // constructor and fails creation of the realm; the org depth below behaves the same way.
        String tsearchLimit = sc.getSetting(searchLimitName);
        if ((tsearchLimit != null) && (tsearchLimit.length() != 0)) {
            searchLimit = Integer.parseInt(tsearchLimit);
        }
        String t = sc.getSetting(allowWildCardInIdName, "false");
        if (t.equalsIgnoreCase("true"))
            allowWildCardInId = true;
        vals = sc.getSetting(orgDepthName);
        if (vals != null && vals.length() > 0) {
            _orgDepth = Integer.parseInt(vals);
        }

        // Unlike the SSL flag above, this value is read with an explicit default of false passed
        // to StringUtility.getBoolean.
        _ignoreDomains = StringUtility.getBoolean(sc.getSetting(ignoreDomainsName, "false"), false);

        // Property store 1 keeps conference, news and user settings data in the directory; any
        // other value keeps them in files.
        if (NMS.getPropStore() == 1) {
            _conferenceStore = new LDAPGroupChatStorage();
            _newsChannelStore = new LDAPNewsStorage();
            _userStore = new LDAPUserSettings();
        } else {
            _newsChannelStore = new FileNewsStorage();
            _conferenceStore = new FileGroupChatStorage();
            _userStore = new FileUserSettings();
        }

        // Self-registration setup. Any exception inside this block disables registration but lets
        // the realm finish construction.
        _regisEnabled = StringUtility.getBoolean(sc.getSetting(regisEnableName, "false"));
        if (_regisEnabled) {
            DirContext dc = null;
            try {
                // The registration base is parsed with the directory's name parser so that
                // regisBaseValid can compare it with root component by component.
                vals = sc.getSetting(regisBaseName, null);
                if (vals != null && vals.length() > 0) {
                    dc = ldap.getContext();
                    NameParser parser = dc.getNameParser(root);
                    _regisBase = parser.parse(vals);
                } else {
                    Log.error("[LDAP] cannot initialize registration - missing registration base ("
                            + regisBaseName + ")");
                    _regisEnabled = false;
                }
                // Defaults to the server's own domain name from NMS.getName().
                _regisDomain = sc.getSetting(regisDomainName, NMS.getName());
                if (_regisDomain != null && "".equals(_regisDomain)) {
                }

                // Template of attributes copied into every new entry. The BasicAttributes(true)
                // constructor makes attribute IDs case-insensitive, so "objectClass" and
                // "objectclass" name the same attribute.
                _regisAttributes = new BasicAttributes(true);
                String filename = NMS.getConfigDir() + File.separator + REGISTRATION_LDIF;
                File f = new File(filename);
                // An LDIF template in the configuration directory takes precedence. Otherwise
                // registration.properties is read, and a missing file throws
                // FileNotFoundException, which disables registration through the catch below.
                if (f.exists()) {
                    FileInputStream is = new FileInputStream(filename);
                    RenegadeLDIF ldif = new RenegadeLDIF(is);
                    _regisAttributes = ldif.attributes();
                } else { // try registration.properties
                    Properties props = new Properties();
                    FileInputStream is = new FileInputStream(NMS.getConfigDir()
                            + File.separator + REGISTRATION_PROPERTIES);
                    props.load(is);
                    is.close();

                    Attribute attribute;
                    Map.Entry entry;
                    Iterator propIter = props.entrySet().iterator();
                    while (propIter.hasNext()) {
                        entry = (Map.Entry) propIter.next();
                        attribute = new BasicAttribute((String) entry.getKey());
                        // A property value is split on commas into one multi-valued attribute,
                        // with each value trimmed; for example "top, person,inetOrgPerson" gives
                        // three values.
                        st = new StringTokenizer((String) entry.getValue(), ",");
                        while (st.hasMoreTokens()) {
                            attribute.add(st.nextToken().trim());
                        }
                        _regisAttributes.put(attribute);
                    }
                }

                //add sunIMUser and sunPresenceUser ObjectClass for imAttr and presenceAttr to created user
                if (NMS.getPropStore() == 1) {
                    Attribute objectClassAttr = _regisAttributes.get("objectclass");
                    if (objectClassAttr == null) {
                        objectClassAttr = new BasicAttribute("objectclass");
                    }
                    Vector existingClasses = new Vector();
                    // The existing values are copied first so that each class is added only when
                    // it is not already present under that exact spelling.
                    for (int valueIndex = 0; valueIndex < objectClassAttr.size(); valueIndex++) {
                        existingClasses.add((String)objectClassAttr.get(valueIndex));
                    }

                    if (!existingClasses.contains("sunimuser")) {
                        objectClassAttr.add("sunimuser");
                    }
                    if (!existingClasses.contains("sunpresenceuser")) {
                        objectClassAttr.add("sunpresenceuser");
                    }
                    _regisAttributes.put(objectClassAttr);
                }

                // validate that regisBase is under root
                if (!regisBaseValid()) {
                    Log.error("[LDAP] registration parameter invalid, disable self registration");
                    _regisEnabled = false;
                }
            } catch (Exception e) {
                if (Log.dbgon()) {
                    Log.debug("[LDAP] failed to initialize registration: " + e.getMessage());
                }
                Log.printStackTrace(e);
                _regisEnabled = false;
            } finally {
                if (dc != null) {
                    ldap.recycleContext(dc);
                }
            }
        }

    } // end constructor

    /**
     * Closes the connection pool that this realm draws its contexts from.
     */
    public void stop() {
        ldap.close();
    }

    /**
     * Expands a group to a list of CollaborationPrincipals. It reads the
     * group's member attribute and finds the CollaborationPrincipal for each
     * member in the list.
     */

    public CollaborationPrincipal[] expandGroup(CollaborationPrincipal p,
        CollaborationGroup nlg) throws RealmException {

        int retry = 0;
        // The group is addressed by its DN, with the space after each comma stripped so it matches
        // the form used elsewhere in this class.
        String uid = ((NMSGroup) nlg).getDistinguishedName();
        uid = removeSpaces(uid);
        String errorMessage = null;
        CollaborationPrincipal[] res = null;
        DirContext dc = null;
        NamingEnumeration ne = null;

        try {
            // get a connection from the ldap pool object
            dc = ldap.getContext();
            // Only the group attributes are fetched; the members are read from groupMemberAttr, so
            // a group that lists members only in other attributes expands to nothing.
            Attributes attrs = dc.getAttributes(uid, groupAttributeArray);
            LinkedList v = new LinkedList();

            if (attrs != null) {
                Object s;
                Attribute attr = attrs.get(groupMemberAttr);
                if (attr != null) {
                    ne = attr.getAll();
                    while ((ne != null) && ne.hasMore()) {
                        s = ne.next();
                        // Each member value is a DN, so getPrincipal takes its DN branch and reads
                        // that entry directly instead of searching.
                        v.add(removeSpaces(s.toString()));
                    }
                }
            }

            // With no members the result stays null, and callers such as isMemberOfGroup treat
            // null as an empty group.
            if (v.size() > 0) {
                res = new IMPrincipal[v.size()];
            }

            int n = 0;
            Iterator i = v.iterator();
            while (i.hasNext()) {
                // getPrincipal returns null for a member it cannot read, and that null is stored
                // in the array as it is.
                CollaborationPrincipal u = getPrincipal(p, (String) i.next());
                res[n++] = u;
            }
            return res;
        } catch (CommunicationException e) {
            Log.printStackTrace(e);
            errorMessage = "[LDAP] expandGroup(" + uid + "):" + e.toString();
            ldap.destroyContext(dc);
            dc = null;
        } catch (Exception e) {
            Log.printStackTrace(e);
            errorMessage = "[LDAP] expandGroup(" + uid + "):" + e.toString();
        } finally {
            // recycle/destroy the connection back to the connection pool
            ldap.recycleContext(dc);
            if (ne != null) {
                try {
                    ne.close();
                } catch (Exception e) { }
            }
        }
        Log.error(errorMessage);
        throw new RealmException(errorMessage);
    }

    /**
     * Creates a Group from its Attributes.
     */

    private NMSGroup createGroup(Attributes attrs, String name, String domain)
            throws NamingException, RealmException {
        // Falls back to the DN as the display name when the entry has no display attribute.
        String displayname = name;
        Attribute attr = attrs.get(groupDisplayAttr);
        if (attr != null) {
            displayname = attr.get().toString();
        } else {
            Log.info("[LDAP] " + name + " has no value for " + groupDisplayAttr);
        }

        String filter = null;
        // The default scope of a dynamic group is the realm's search base; a member URL may
        // override it.
        String scope = getSearchBase(domain);

        // The dynamic filter is chosen in priority order: the member URL, then a role filter
        // attribute, then a managed-role objectclass. Each later step runs only when no earlier
        // one produced a filter.
        attr = attrs.get(groupMemberURLAttr);
        if (attr != null) {
            filter = attr.get().toString();
            // Only values starting with "ldap:" are parsed as URLs; any other value is used as the
            // filter itself with the default scope. If parsing throws, the filter is reset to null
            // and the role checks below get their turn.
            if (filter.startsWith("ldap:")) {
                try {
                    String[] s = parseLDAPURL(filter, root);
                    // override search base if group provide one
                    scope = s[0];
                    filter = s[1];
                } catch (Exception e) {
                    Log.printStackTrace(e);
                    filter = null;
                }
            }
        }
        if (filter == null) {
            attr = attrs.get(roleFilterAttr);
            if (attr != null) {
                // The role filter value is stored without parentheses, so it is wrapped; for
                // example dept=x becomes (dept=x).
                filter = "(" + attr.get().toString() + ")";
            }
        }
        if (filter == null) {
            attr = attrs.get("objectclass");
            if (attr != null && attr.contains(managedRoleObjectClass)) {
                // A managed role's members are the entries whose role DN attribute names this
                // group, for example (nsRoleDN=cn=staff,o=org).
                filter = "(" + roleDNAttr + "=" + name + ")";
            }
        }

        NMSGroup g = null;
        if (filter != null) {
            // The filter is ANDed with the user filter so that only person entries count as
            // members. For example, a URL with no filter part gives "", which is not wrapped, and
            // the result is (&(objectclass=inetorgperson)): every user under the scope.
            if (filter.length() > 0 && !filter.startsWith("(")) {
                filter = "(" + filter + ")";
            }
            filter = "(&" + filter + userSearchFilter + ")";
            if (Log.dbgon()) {
                Log.debug("[LDAP] Found dynamic group: " + displayname + " <"
                        + name + "> " + filter);
            }
            g = new NMSGroup(name, domain, displayname, filter, scope);
        } else {
            if (Log.dbgon()) {
                Log.debug("[LDAP] Found static group: " + displayname + " <"
                        + name + ">");
            }
            // Without any filter the group is static, and its members come from expandGroup.
            g = new NMSGroup(name, domain, displayname);
        }
        setAttributes(g, attrs);
        return g;
    }

    // Create LocalUser with Attributes, default UID and NMS domain
    private LocalUser createUser(Attributes attrs, String defaultUid)
            throws NamingException {
        // Overload for principals in the server's own domain.
        return createUser(attrs, defaultUid, NMS.getName());
    }

    // Create LocalUser with Attributes, default UID and specific domain
    private LocalUser createUser(Attributes attrs, String defaultUid, String domain)
            throws NamingException {
        // The UID attribute takes precedence over defaultUid. Callers here pass the entry's DN as
        // defaultUid, which is then also stored as the principal's distinguished name and "dn"
        // attribute.
        String uid = defaultUid;
        Attribute attr = attrs.get(userUIDAttr);
        if (attr != null) {
            uid = attr.get().toString();
        }
        if (uid == null) {
            Log.error("[LDAP] Cannot find a UID attribute for user " + uid);
            return null;
        }
        String displayName = null;
        attr = attrs.get(userDisplayAttr);
        if (attr != null) {
            displayName = attr.get().toString().trim();
        }

        String mail = null;
        attr = attrs.get(userMailAttr);
        if (attr != null) {
            mail = attr.get().toString().trim();
        }

        // The uid is passed through StringUtility.quoteSpecialCharacters before becoming the
        // principal's ID; getPrincipal and getDN unquote it again before building a filter.
        LocalUser u = new LocalUser(StringUtility.quoteSpecialCharacters(uid), domain,
                displayName, mail);

        u.setDistinguishedName(defaultUid);
        u.setAttribute("dn", defaultUid);

        // now fill the additional attributes for the user
        setAttributes(u, attrs);
        return u;
    }

    public CollaborationGroup getGroup(CollaborationPrincipal principal,
            String dn) throws RealmException {
        // The search base is derived from the requesting principal, so with an org depth set, the
        // lookup is scoped to that principal's organisation.
        return getGroup(getSearchBase(principal), dn);
    }

    CollaborationGroup getGroup(String searchBase, String dn)
            throws RealmException {

        int retry = 0;
        // At most two attempts are made. Only a CommunicationException triggers the second one,
        // after a 500 ms pause; any other error returns null at once.
        while (retry < 2) {
            if (Log.dbgon()) {
                Log.debug("[LDAP] searching group : " + dn);
            }
            DirContext dc = null;
            try {
                dc = ldap.getContext();
                Attributes attrs = dc.getAttributes(dn, groupAttributeArray);
                if (attrs == null) {
                    return null;
                }
                return createGroup(attrs, dn, getDomainName(searchBase));
            } catch (CommunicationException e) {
                Log.error("[LDAP] group get attributes failed: " + dn + " "
                        + e);
                ldap.destroyContext(dc);
                dc = null;
                retry++;
                try {
                    Thread.sleep(500);
                } catch (Exception se) {
                }
            } catch (Exception e) {
                Log.error("[LDAP] group get attributes failed: " + dn + " "
                        + e);
                Log.printStackTrace(e);
                return null;
            } finally {
                ldap.recycleContext(dc);
            }
        } // end of retry while
        return null;
    }

    public CollaborationPrincipal getPrincipal(CollaborationPrincipal principal,
            String uid) throws RealmException {
        // The search base comes from the requesting principal, as in getGroup above.
        return getPrincipal(getSearchBase(principal), uid);
    }

    public CollaborationPrincipal getPrincipal(String searchBase, String uid)
            throws RealmException {

        // A '=' anywhere in the value is taken to mean a DN; anything else is treated as a user
        // ID, possibly with an @domain part.
        int i = uid.indexOf('=');
        if (i == -1) {
            // uid has no '=' in it.. so this is not a DN
            // Strip out the domain name part to restrict search
            // to local user
            String domain = StringUtility.getDomainFromAddress(uid, null);
            // The domain is stripped only when it matches this realm's domain; an address from
            // another domain keeps its domain part in the search value.
            if (domain != null
                    && domain.equalsIgnoreCase(getDomainName(searchBase))) {
                // this is the local directory
                uid = StringUtility.getLocalPartFromAddress(uid);
            }

            // UID is a uid
            String searchfor = StringUtility.replaceString("{0}",
                    escapeFilterValue(StringUtility.unquoteSpecialCharacters(uid)), loginFilter);
            int retry = 0;
            while (retry < 2) {
                DirContext dc = null;
                NamingEnumeration ne = null;
                SearchResult si = null;
                Attributes attrs = null;
                SearchControls con = new SearchControls();
                con.setSearchScope(SearchControls.SUBTREE_SCOPE);
                con.setReturningAttributes(userAttributeArray);
                try {
                    dc = ldap.getContext();
                    if (Log.dbgon()) {
                        Log.debug("[LDAP] Searching for user by uid: filter="
                                + searchfor + " base=" + root);
                    }
                    // Subtree search from searchBase; only the first match is used, even if the
                    // filter matches more than one entry.
                    ne = dc.search(searchBase, searchfor, con);
                    if (ne != null) {
                        if (ne.hasMore()) {
                            si = (SearchResult) ne.next();
                            attrs = si.getAttributes();
                        } else {
                            return null;
                        }
                        if (attrs == null) {
                            return null;
                        }
                        if (Log.dbgon()) {
                            Log.debug("[LDAP] User found, uid=" + uid);
                        }
                        // The search result's name is usually relative to the base, so
                        // getAbsoluteName turns it into a full DN before it becomes the
                        // principal's distinguished name.
                        return createUser(attrs, getAbsoluteName(si, searchBase), getDomainName(searchBase));
                    } else {
                        return null;
                    }
                } catch (CommunicationException e) {
                    Log.error("[LDAP] UID search failed: " + uid + " " + e);
                    ldap.destroyContext(dc);
                    dc = null;
                    try {
                        ne.close();
                    } catch (Exception ce) {
                    }
                    ne = null;
                    retry++;
                    try {
                        Thread.sleep(500);
                        continue;
                    } catch (Exception se) {
                    }
                } catch (Exception e) {
                    Log.error("UID search failed: " + uid + " " + e);
                    Log.printStackTrace(e);
                    return null;
                } finally {
                    ldap.recycleContext(dc);
                    if (ne != null) {
                        try {
                            ne.close();
                        } catch (Exception e) { }
                    }
                }
            } // end of retry while
            return null;
        } else {
            // uid has '=' in it, so this is a DN
            int retry = 0;
            while (retry < 2) {
                DirContext dc = null;
                if (Log.dbgon()) {
                    Log.debug("[LDAP] Getting displayname for user : " + uid);
                }
                try {
                    dc = ldap.getContext();
                    // In the DN branch the entry is read directly, with no filter and no domain
                    // handling.
                    Attributes attrs = dc.getAttributes(uid, userAttributeArray);
                    if (attrs == null)
                        return null;
                    return createUser(attrs, uid, getDomainName(searchBase));
                } catch (CommunicationException e) {
                    Log.error("[LDAP] UID get attributes failed: " + uid + " " + e);
                    ldap.destroyContext(dc);
                    dc = null;
                    retry++;
                    try {
                        Thread.sleep(500);
                    } catch (Exception se) {
                    }
                } catch (Exception e) {
                    Log.error("[LDAP] UID get attributes failed: " + uid + " " + e);
                    Log.printStackTrace(e);
                    return null;
                } finally {
                    ldap.recycleContext(dc);
                }
            } // end of retry while
            return null;
        } // end else
    }

    // escapes characters with a special meaning in LDAP search filters
    private static String escapeFilterValue(String value) {
        // Each of backslash, '*', '(', ')' and NUL becomes a backslash followed by two hex digits,
        // so the value matches literally; for example a*b becomes a\2ab.
        if (value == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    // escapes special filter characters in a search pattern, keeping '*' as wildcard
    private static String escapeFilterPattern(String pattern) {
        // Splits the pattern at each '*', escapes the pieces between them and keeps the stars
        // themselves. For example, a*(b becomes a*\28b: the star still matches anything, while the
        // parenthesis no longer ends the filter.
        if (pattern == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(pattern.length());
        int start = 0;
        int star;
        while ((star = pattern.indexOf('*', start)) >= 0) {
            sb.append(escapeFilterValue(pattern.substring(start, star))).append('*');
            start = star + 1;
        }
        sb.append(escapeFilterValue(pattern.substring(start)));
        return sb.toString();
    }

    /**
     * Search LDAP for CollaborationPrincipal If the attr is UID then this
     * domain should be on this server.
     *
     * @param p
     * @param pattern
     * @param attr
     * @param group
     * @return
     */

    public RealmSearchResults search(CollaborationPrincipal p, String pattern,
            int attr, String group) throws RealmException {
        // The principal argument is not used; the base always comes from the server's own domain
        // name through getSearchBase(String), which returns root.
        String base = getSearchBase(NMS.getName());
        return search(base, pattern, attr, group);
    }

    /**
     * Search LDAP for CollaborationPrincipal If the attr is UID then this
     * domain should be on this server.
     *
     * @param domain
     * @param pattern
     * @param attr
     * @param group
     * @return
     */
    public RealmSearchResults search(String domain, String pattern, int attr,
            String group) {

        String searchfor;
        // Despite its name, the domain argument is used directly as the search base DN.
        String base = domain;

        if (searchLimit == -1) {
            return new SearchReply(SearchReply.SEARCH_DISABLED, null);
        }

        // The pattern is escaped first, so wildcard stripping below removes only the literal stars
        // and leaves the escaped characters intact.
        pattern = escapeFilterPattern(pattern);

        switch (attr) {
            case SearchHandler.BY_UID:
                // remove all "*" characters from the string if
                // not allowed by the config
                if (!allowWildCardInId) {
                    // For example, with wildcards disallowed, the pattern jo*hn becomes john, so a
                    // by-ID search can never match by prefix.
                    pattern = StringUtility.replaceString("*", "", pattern);
                }
                searchfor = StringUtility.replaceString("{0}", pattern, searchByIDFilter);
                break;
            case SearchHandler.BY_MAIL:
                // remove all "*" characters from the string if
                // not allowed by the config
                if (!allowWildCardInId) {
                    pattern = StringUtility.replaceString("*", "", pattern);
                }
                searchfor = StringUtility.replaceString("{0}", pattern, searchByMailFilter);
                break;
            // Any other attribute code, not only by-name, uses the by-name filter.
            default:
                searchfor = StringUtility.replaceString("{0}", pattern, searchByNameFilter);
        }

        if (group != null && group.length() > 0) {
            // A group filter, such as a dynamic group's filter from isMemberOfGroup, narrows the
            // search by ANDing it with the attribute filter.
            searchfor = "(&" + group + searchfor + ")";
        }

        return search(searchfor, base);
    }

    /**
     * Search LDAP for CollaborationPrincipal If the attr is UID then this
     * domain should be on this server.
     *
     * @param searchFilter
     * @param baseDN
     * @return
     */
    public RealmSearchResults search(String searchFilter, String baseDN) {
        String base = baseDN;
        // A null base falls back to root; the same base is later used to turn relative result
        // names into full DNs.
        if (base == null) {
            // default to the configured search base
            base = root;
        }

        int retry = 0;
        while (retry < 2) {
            DirContext dc = null;
            NamingEnumeration ne = null;
            NamingEnumeration values = null;

            Vector v = new Vector();
            try {
                dc = ldap.getContext();
                SearchControls con = new SearchControls();
                con.setSearchScope(SearchControls.SUBTREE_SCOPE);
                // Mixed searches request the merged user and group attribute list, so either kind
                // of entry can be built from the same result.
                con.setReturningAttributes(userGroupAttributeArray);
                if (searchLimit > 0) {
                    con.setCountLimit(searchLimit);
                }

                if (Log.dbgon()) {
                    Log.debug("[LDAP] Search: filter=" + searchFilter + " base=" + baseDN);
                }

                SearchResult si = null;
                Attributes attrs = null;
                boolean userentry;
                boolean groupentry;
                String uid;

                ne = dc.search(base, searchFilter, con);
                while (ne.hasMore()) {
                    userentry = false;
                    groupentry = false;
                    si = (SearchResult) ne.next();
                    attrs = si.getAttributes();
                    // Every result needs an objectclass attribute; it is always requested because
                    // it is part of userGroupAttributeArray.
                    Attribute objectclass = attrs.get("objectclass");
                    values = objectclass.getAll();
                    // the first objectclass value that is a user or group class decides the entry type
                    while (values != null && values.hasMore()) {
                        String attrvalue = values.next().toString().toLowerCase();
                        if (userClass.contains(attrvalue)) {
                            userentry = true;
                            break;
                        } else if (groupClass.contains(attrvalue)) {
                            groupentry = true;
                            break;
                        }
                    }

                    if (values != null) {
                        try {
                            values.close();
                        } catch (Exception ce) { }
                        values = null;
                    }

                    // Entries that match neither the user nor the group class lists are left out
                    // of the results.
                    if (userentry) {
                        v.add(createUser(attrs, getAbsoluteName(si, base), getDomainName(base)));
                    } else if (groupentry) {
                        uid = getAbsoluteName(si, base);
                        v.add(createGroup(attrs, uid, getDomainName(base)));
                    }
                }

                IMPrincipal[] princ = new IMPrincipal[v.size()];
                v.copyInto(princ);
                return new SearchReply(SearchReply.OK, princ);

            } catch (InvalidSearchFilterException e) {
                return new SearchReply(SearchReply.BAD_SEARCHARGUMENT, null);
            } catch (LimitExceededException e) {
                IMPrincipal[] princ = new IMPrincipal[v.size()];
                v.copyInto(princ);
                return new SearchReply(SearchReply.LIMIT_EXCEEDED, princ);
            } catch (CommunicationException e) {
                Log.error("[LDAP] search failed: " + searchFilter + " " + e);
                ldap.destroyContext(dc);
                dc = null;
                if (ne != null) {
                    try {
                        ne.close();
                    } catch (Exception ce) {
                    }
                    ne = null;
                }
                if (values != null) {
                    try {
                        values.close();
                    } catch (Exception ce) {
                    }
                    values = null;
                }

                retry++;
            } catch (Exception e) {
                Log.warning("[LDAP] search failed: " + searchFilter + " " + e);
                return new SearchReply(SearchReply.ERROR, null);
            } finally {
                ldap.recycleContext(dc);
                if (ne != null) {
                    try {
                        ne.close();
                    } catch (Exception ce) {
                    }
                }
                if (values != null) {
                    try {
                        values.close();
                    } catch (Exception ce) {
                    }
                }
            }

        } // end retry while

        return new SearchReply(SearchReply.ERROR, null);
    }

    private String getAbsoluteName(SearchResult si, String searchBase) {
        if (searchBase == null) {
            searchBase = root;
        }
        // A relative name is completed by appending the base. For example, with base o=org the
        // relative name "uid=a, ou=p" becomes uid=a,ou=p,o=org.
        if (si.isRelative()) {
            String relativeName = removeSpaces(si.getName());
            // When the relative name ends in a double quote, the base is inserted before that
            // closing quote so that the quotes still enclose the whole DN.
            if (relativeName.endsWith("\"")) {
                return relativeName.substring(0, relativeName.length() - 1) + "," + searchBase + "\"";
            } else {
                return relativeName + "," + searchBase;
            }
        } else {
            return removeSpaces(si.getName());
        }
    }

    private String getDN(String uid) throws RealmException {
        // UID is a uid
        String searchfor = StringUtility.replaceString("{0}",
                escapeFilterValue(StringUtility.unquoteSpecialCharacters(uid)), loginFilter);
        int retry = 0;
        while (retry < 2) {
            DirContext dc = null;
            NamingEnumeration ne = null;
            SearchControls con = new SearchControls();
            con.setSearchScope(SearchControls.SUBTREE_SCOPE);
            con.setReturningAttributes(null); // not interested in attributes
            try {
                dc = ldap.getContext();
                if (Log.dbgon()) {
                    Log.debug("[LDAP] getDN: filter=" + searchfor + " base="
                            + root);
                }
                SearchResult si = null;
                ne = dc.search(root, searchfor, con);
                // Only the first match counts; with no match the method returns null without
                // trying again.
                if (ne != null && ne.hasMore()) {
                    si = (SearchResult) ne.next();
                    return getAbsoluteName(si, root);
                }
                return null;

            } catch (CommunicationException e) {
                Log.error("[LDAP] UID search failed: " + uid + " " + e);
                ldap.destroyContext(dc);
                dc = null;

                if (ne != null) {
                    try {
                        ne.close();
                    } catch (Exception ce) {
                    }
                    ne = null;
                }

                retry++;
                try {
                    Thread.sleep(500);
                } catch (Exception se) {
                }
            } catch (Exception e) {
                Log.error("[LDAP] UID search failed: " + uid + " " + e);
                Log.printStackTrace(e);
                return null;
            } finally {
                ldap.recycleContext(dc);
                if (ne != null) {
                    try {
                        ne.close();
                    } catch (Exception e) { }
                }
            }
        } // end retry while
        return null;
    }

    /**
     * Authenticates by a simple bind with the given DN and password
     *
     * @param dn
     * @param possiblePass
     * @return
     */
    private boolean LDAPSimpleBindAuth(String dn, String possiblePass) {
        // Opens a new connection with the user's own DN and password instead of using the pool,
        // because the bind itself is the password check.
        Hashtable env = new Hashtable();

        if (_usessl) {
            env.put(Context.PROVIDER_URL, ("ldaps://" + server));
            env.put(Context.SECURITY_PROTOCOL, "ssl");
        } else {
            env.put(Context.PROVIDER_URL, ("ldap://" + server));
        }
        // Selects the JDK's standard LDAP context factory; with no authentication mechanism set,
        // the DN and password are used for a simple bind.
        env.put(Context.INITIAL_CONTEXT_FACTORY,
                "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.SECURITY_PRINCIPAL, dn);
        env.put(Context.SECURITY_CREDENTIALS, possiblePass);

        int retry = 0;
        DirContext ctx = null;
        boolean ret = false;

        // Creating the context performs the bind, so success means the credentials were accepted.
        // Any failure, including a rejected password, is logged and tried once more after a 100 ms
        // pause.
        while (retry < 2) {
            try {
                ctx = new InitialDirContext(env);
                if (Log.dbgon()) {
                    Log.debug("[LDAP] Success Authenticating user " + dn);
                }
                ret = true;
                break;
            } catch (CommunicationException e) {
                Log.error("[LDAP] Error Authenticating " + dn
                        + " - CommunicationException - " + e.getMessage());
            } catch (Exception e) {
                Log.error("[LDAP] Error Authenticating " + dn + " - "
                        + e.getMessage());
            } finally {
                // The context is only a proof of the bind; it is closed at once, on success and on
                // failure alike.
                if (null != ctx) {
                    try {
                        ctx.close();
                    } catch (Exception ce) {
                    }
                }
                ctx = null;
            }
            retry++;
            try {
                Thread.sleep(100);
            } catch (Exception e) { }
        } // end retry while
        return ret;
    }

    /**
     * check the objectclass attribution value for storing to ldap
     *
     * @param u
     *            LocalUser
     * @param uid
     *            String
     * @return boolean
     */
    boolean checkRequiredClass(LocalUser u, String uid) {
        // Users stored in the LDAP property store need both sunimuser and sunpresenceuser; the
        // names are compared case-insensitively.
        Set objectClasses = ((IMPrincipal)u).getAttributeValues("objectclass");

        boolean hasIMUserOc = false;
        boolean hasPresenceUserOc = false;
        Iterator i = objectClasses.iterator();
        while (i.hasNext()) {
            String oc = (String) i.next();
            if ("sunimuser".equalsIgnoreCase(oc)) {
                hasIMUserOc = true;
            }
            if ("sunpresenceuser".equalsIgnoreCase(oc)) {
                hasPresenceUserOc = true;
            }
        }
        if (hasIMUserOc && hasPresenceUserOc) {
            return true;
        }

        // do not have the required classes to authenticate for IM Product
        Log.info("[LDAP] " + uid + " does not have required objectclass for storing to ldap");
        return false;
    }

    /**
     * Authenticate a user to LDAP for username/password
     *
     * @param uid
     * @param possiblePass
     * @return
     */
    public CollaborationPrincipal authenticate(String uid, String possiblePass, String domainName)
            throws RealmException {

        // An empty password is refused before any bind, because LDAP servers treat a simple bind
        // with a DN and an empty password as an unauthenticated bind that succeeds.
        if (possiblePass == null || possiblePass.equals("")) {
            return null;
        }

        // A '*' is refused because the ID is placed in the login filter, where a star would match
        // other entries.
        if (uid.indexOf('*') >= 0) {
            Log.info("[LDAP] Invalid user Id: " + uid);
            return null;
        }

        if (Log.dbgon()) {
            Log.debug("[LDAP] Authenticating user " + uid);
        }

        int localAuthCount;
        // Each call takes a distinct count under the lock; every 1000th call runs System.gc and
        // runFinalization.
        synchronized (authCountLock) {
            localAuthCount = ++authcount;
        }
        if ((localAuthCount % 1000) == 0) {
            System.gc();
            System.runFinalization();
        }

        // if there is a valid ssotoken login ignore password
        LocalUser u = null;

        try {
            // A user returned by the SSO check is accepted without any password bind; any
            // exception from it only moves on to the directory check.
            u = trySSO(uid, possiblePass, domainName);
        } catch (Exception e) {
            // if anything goes wrong trying to get SSOToken, set u = null and
            // move on
        }

        // perform authentication via LDAP
        if (u == null && SSO.getMode() != -1) {
            // The user is looked up by login filter from root; a user that cannot be found raises
            // a RealmException, while a wrong password only returns null.
            u = (LocalUser) getPrincipal(root, uid);
            if (u != null) {
                try {
                    if (LDAPSimpleBindAuth(u.getDistinguishedName(),
                            possiblePass)) {
                        if ((NMS.getPropStore() == 1) && !checkRequiredClass(u, uid)) {
                            return null;
                        }
                    } else {
                        return null;
                    }
                } catch (Exception e) {
                    Log.printStackTrace(e);
                    return null;
                }
            } else {
                throw new RealmException("[LDAP] " + uid + " not found.");
            }
        }
        return u;
    }

    /**
     * Authenticate a user to LDAP for username/password
     *
     * @param uid
     * @param possiblePass
     * @return
     */
    public CollaborationPrincipal authenticate(String uid, String possiblePass)
            throws RealmException {
        // Overload that authenticates against the server's own domain.
        return authenticate(uid, possiblePass, NMS.getName());
    }

    public LocalUser trySSO(String uid, String pass, String domain) {
        // Mode 0 skips SSO completely. Otherwise SSO.verify fills the attribute map with the names
        // in userAttributeSet and returns false when the credentials are insufficient.
        if (SSO.getMode() != 0) {
            try {
                HashMap attributes = new HashMap();
                if (!SSO.verify(uid, pass, attributes, userAttributeSet)) // insufficient credentials
                    return null;

                // gather directory information of this user..
                Object uda = attributes.get(userDisplayAttr);
                String str_uda;
                // The display and mail values may come back as a Set of values; in that case
                // StringUtility.getFirstAttr picks the value to use.
                if (uda instanceof Set) {
                    str_uda = StringUtility.getFirstAttr(uda);
                } else {
                    str_uda = (String) uda;
                }
                Object uma = attributes.get(userMailAttr);
                String str_uma;
                if (uma instanceof Set) {
                    str_uma = StringUtility.getFirstAttr(uma);
                } else {
                    str_uma = (String) uma;
                }
                LocalUser u = new LocalUser(uid, domain, str_uda, str_uma);
                u.setAttributes(attributes);
                return u;
            } catch (Exception e) {
                if (Log.dbgon())
                    Log.debug("Unable to create SSO token : " + e);
            }
        }
        return null;
    }

    /**
     * removes problems caused by spaces after a ',' in the name string
     */

    public final static String removeSpaces(String in) {
        // The input must be non-null. Each ", " loses only its one space; for example, "uid=a,
        // ou=p, o=org" becomes "uid=a,ou=p,o=org", while a comma followed by two spaces keeps one
        // of them.
        StringBuffer ret;
        int start = 0;
        int foundAt = in.indexOf(", ", start);
        if (foundAt < 0) {
            return in;
        }
        ret = new StringBuffer();
        do {
            ret.append(in.substring(start, foundAt));
            ret.append(",");
            start = foundAt + 2;
            foundAt = in.indexOf(", ", start);
        } while (foundAt >= 0);
        ret.append(in.substring(start));
        return ret.toString();
    }

    /**
     * Copies every entry attribute onto the principal under both its original and its lowercased
     * name, so later lookups can use either spelling.
     */
    static void setAttributes(IMPrincipal p, Attributes attrs) {
        NamingEnumeration e1 = null;
        try {
            e1 = attrs.getAll();
            while (e1.hasMoreElements()) {
                Attribute attr = (Attribute) e1.nextElement();
                String name = attr.getID();
                NamingEnumeration e = null;
                try {
                    // A single value is stored as a string and several values as a Set; an
                    // attribute with no values is skipped.
                    if (attr.size() == 1) {
                        String value = attr.get().toString();
                        if (value != null) {
                            p.setAttribute(name, value);
                            p.setAttribute(name.toLowerCase(), value);
                        }
                    } else if (attr.size() > 1) {
                        e = attr.getAll();
                        Set s = new HashSet();
                        while ((e != null) && e.hasMore()) {
                            s.add(e.next());
                        }
                        p.setAttributeValues(name, s);
                        p.setAttributeValues(name.toLowerCase(), s);
                    }
                } catch (NamingException ex) {
                } finally {
                    if (e != null) {
                        try {
                            e.close();
                        } catch (Exception ce) {
                        }
                    }
                }
            }
        } finally {
            if (e1 != null) {
                try {
                    e1.close();
                } catch (Exception ce) {
                }
            }
        }
    }

    static String[] parseLDAPURL(String url, String root) throws Exception {
        String[] result = new String[2];
        result[0] = root;
        result[1] = "";
        int index = url.indexOf('/', 7);
        if (index >= 0) {
            int end = url.indexOf('?', index + 1);
            if (end >= 0) {
                result[0] = url.substring(index + 1, end);
                index = url.indexOf('?', end + 1);
                if (index >= 0) {
                    index = url.indexOf('?', index + 1);
                    if (index >= 0) {
                        end = url.indexOf('?', index + 1);
                        if (end > 0) {
                            result[1] = url.substring(index + 1, end);
                        } else {
                            result[1] = url.substring(index + 1);
                        }
                    }
                }
            } else {
                result[0] = url.substring(index + 1);
                // A URL with no '?' uses everything after the slash as the base, except that a
                // base shorter than 3 characters falls back to root.
                if (result[0].length() < 3)
                    result[0] = root;
            }
        }
        return result;
    }

    /**
     * Returns a search base name based on the user entry
     *
     */
    public String getSearchBase(CollaborationPrincipal u) throws RealmException {
        // Without an org depth, or without a principal, every lookup uses root.
        if (_orgDepth == 0 || u == null) {
            return root;
        }

        DirContext dc = null;
        try {
            dc = ldap.getContext();
            NameParser parser = dc.getNameParser(root);
            // JNDI LDAP names index their components from the rightmost RDN, so removing the
            // highest indexes strips the leftmost RDNs. For example, uid=a,ou=p,o=org,dc=x with
            // depth 2 becomes o=org,dc=x.
            Name name = parser.parse(((IMPrincipal)u).getDistinguishedName());
            int nComponents = name.size();
            // A DN with no more components than the depth is returned whole.
            if (nComponents > _orgDepth) {
                for (int i = 1; i <= _orgDepth; i++) {
                    name.remove(nComponents - i);
                }
            }
            return name.toString();
        } catch (RealmException re) {
            Log.printStackTrace(re);
            throw re;
        } catch (Exception e) {
            Log.printStackTrace(e);
            throw new RealmException(e.toString());
        } finally {
            ldap.recycleContext(dc);
        }
    }

    public String getSearchBase(String domainName) throws RealmException {
        // @TODO need an implementation of searchbase per namespace
        if (Log.dbgon()) {
            Log.debug("LDAPRealm:getSearchBase(String): " + root);
        }
        // The domain name is not used; every domain maps to root.
        return root;
    }

    /**
     * Checks if a user is member of group.
     *
     * @param p
     *            person to be checked
     * @param g
     *            Group to be checked
     * @return
     */
    public synchronized boolean isMemberOfGroup(CollaborationPrincipal p, CollaborationGroup g) throws RealmException {
        NMSGroup nlg = (NMSGroup) g;
        if (Log.dbgon()) {
            Log.debug("searching for " + p.getUID() + " in " + nlg.getUID());
        }
        // Membership in a dynamic group is checked by searching the group's scope with its filter
        // for the member's ID; any match counts.
        if (nlg.isDynamic()) {
            // uid is an email id here, do a search on the scope
            // and group filter
            String uid = StringUtility.getLocalPartFromAddress(p.getUID());
            RealmSearchResults reply = search(nlg.getScope(), uid, SearchHandler.BY_UID, nlg.getFilter());
            return reply.get().length > 0;
        } else {
            try {
                // Static groups are expanded in full and compared with equals, and any failure is
                // logged and counted as not a member.
                CollaborationPrincipal[] pa = expandGroup(p, g);
                if (pa == null) {
                    return false;
                }
                for (int i = 0; i < pa.length; i++) {
                    if (p.equals(pa[i])) {
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                Log.printStackTrace(e);
                return false;
            }
        }
    }

    /**
     * Return the Jabber support name space
     */
    public String getDomainName(String searchBase) throws RealmException {
        if (Log.dbgon()) {
            Log.debug("[LDAP] getDomainName = " + NMS.getName());
        }
        // @TODO implement reverse mapping from container to domain name
        return NMS.getName();
    }

    /**
     * Support method for dynamic registration
     */
    public CollaborationPrincipal createUser(String uid, String password, Map attributes)
            throws RealmException {
        // Passes a null domain; the domain argument is not used by the four-argument form, which
        // takes the domain from _regisDomain.
        return createUser(uid, password, attributes, null);
    }

    public CollaborationPrincipal createUser(String uid, String password, Map attributes, String domain)
            throws RealmException {
        if (!_regisEnabled) {
            if (Log.dbgon()) {
                Log.debug("[LDAP] cannot create new user - self-registration is disabled");
            }
            return null;
        }

        DirContext dc = null;
        try {
            dc = ldap.getContext();
            // The base is cloned because Name.add changes the name it is called on, and the shared
            // _regisBase must stay unchanged. Name.add appends as the leftmost RDN; for example,
            // base ou=reg,o=org and uid bob give uid=bob,ou=reg,o=org.
            Name dn = ((Name) _regisBase.clone()).add(userUIDAttr + "=" + uid);
            // The template is cloned for the same reason. The caller's attributes are laid over
            // it, and the uid and password are put last, so they replace any same-named entries
            // from the template or the map.
            Attributes attrs = (Attributes) _regisAttributes.clone();
            Iterator i = attributes.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry entry = (Map.Entry) i.next();
                attrs.put((String) entry.getKey(), entry.getValue());
            }
            attrs.put(userUIDAttr, uid);
            attrs.put(userPasswordAttr, password);

            // Binding a null object with the attributes creates the new directory entry, and it
            // fails if an entry with that DN already exists.
            dc.bind(dn, null, attrs);
            return createUser(attrs, uid, _regisDomain);

        } catch (RealmException re) {
            Log.printStackTrace(re);
            throw re;
        } catch (Exception ne) {
            // wrong registration parameters found in LDAP server
            Log.printStackTrace(ne);
            throw new RealmException(ne);
        } finally {
            ldap.recycleContext(dc);
        }
    }

    public void removeUser(String uid, String domain) throws RealmException {
        if (!_regisEnabled) {
            if (Log.dbgon()) {
                Log.debug("[LDAP] cannot remove user - self-registration is disabled");
            }
            return;
        }
        // the user's entry, found as for login, is deleted
        LocalUser u = (LocalUser) getPrincipal(root, uid);
        if (u == null) {
            return;
        }
        DirContext dc = null;
        try {
            dc = ldap.getContext();
            // Deletes the entry by its DN; any directory error is rethrown as a RealmException.
            dc.destroySubcontext(u.getDistinguishedName());
        } catch (Exception ne) {
            Log.printStackTrace(ne);
            throw new RealmException(ne);
        } finally {
            ldap.recycleContext(dc);
        }
    }


    public void removeUser(String uid) throws RealmException {
        removeUser(uid, NMS.getName());
    }

    public boolean changeUserPassword(String uid, String password, String domain) throws RealmException {
        if (!_regisEnabled) {
            if (Log.dbgon()) {
                Log.debug("[LDAP] cannot modify user - self-registration is disabled");
            }
            return false;
        }

        // The ID is resolved to its DN in the same way removeUser does; an unknown ID returns
        // false.
        LocalUser u = (LocalUser) getPrincipal(root, uid);
        if (u == null) {
            return false;
        }
        DirContext dc = null;
        try {
            dc = ldap.getContext();
            // REPLACE_ATTRIBUTE overwrites every existing value of the password attribute with the
            // given password.
            dc.modifyAttributes(u.getDistinguishedName(), DirContext.REPLACE_ATTRIBUTE,
                    new BasicAttributes(userPasswordAttr, password));
            return true;
        } catch (Exception ne) {
            Log.printStackTrace(ne);
            throw new RealmException(ne);
        } finally {
            ldap.recycleContext(dc);
        }
    }

    public boolean changeUserPassword(String uid, String password) throws RealmException {
        return changeUserPassword(uid, password, NMS.getName());
    }

    public String getUserPassword(CollaborationPrincipal p) {
        // Returns only what the principal already holds under the password attribute name; nothing
        // is read from the directory here.
        return p.getProperty(userPasswordAttr);
    }

    /**
     * @return UserSettingsStorageProvider
     */
    public UserSettingsStorageProvider getUserSettingsStorageProvider() {
        return _userStore;
    }

    public ConferenceStore getConferenceStore() {
        return _conferenceStore;
    }

    public NewsStorageProvider getNewsStorageProvider() {
        return _newsChannelStore;
    }

    public PolicyProvider getPolicyProvider() {
        // Created on first use and shared through the static field by every realm instance.
        if (_policyProvider == null) {
            _policyProvider = new IMPolicy(false);
        }
        return _policyProvider;
    }

    /**
     * Whether or not this LDAPRealm should ignore domains..
     * in other words search base == namespace, and all operations are carried out
     * using user ID only..
     */
    public boolean ignoreDomains() {
        return _ignoreDomains;
    }

    /* validate that registration base is under root basedn */
    protected boolean regisBaseValid() {
        if (_regisBase == null) {
            return false;
        }

        boolean valid = true;
        DirContext dc = null;
        try {
            dc = ldap.getContext();
            NameParser parser = dc.getNameParser(root);
            // The names are compared from index 0, their rightmost RDN. For example, root o=org
            // and base ou=reg,o=org agree on their one root component, so the base counts as lying
            // under root.
            Name rootBase = parser.parse(root);

            int nRootComp = rootBase.size();
            int nRegisComp = _regisBase.size();
            // A base with fewer components than root cannot lie under it.
            if (nRegisComp >= nRootComp) {
                for (int i = 0; i < nRootComp; i++) {
                    String s1 = rootBase.get(i);
                    String s2 = _regisBase.get(i);
                    if (!s1.equalsIgnoreCase(s2)) {
                        valid = false;
                        break;
                    }
                }
            } else {
                valid = false;
            }

            if (!valid) {
                Log.error("[LDAP] cannot initialize registration - registration base ("
                        + regisBaseName
                        + ": "
                        + _regisBase
                        + ") not include in "
                        + rootConfigName
                        + " ("
                        + root + ")");
                return false;
            }

            try {
                // The base must also exist as an entry, since createUser adds new entries directly
                // beneath it.
                dc.getAttributes(_regisBase);
            } catch (Exception e) {
                Log.error("[LDAP] cannot initialize registration - registration base ("
                        + regisBaseName + ": " + _regisBase + ") does not exist as a node in LDAP");
                return false;
            }
            return true;

        } catch (Exception ne) {
            return false;
        } finally {
            ldap.recycleContext(dc);
        }
    }

    /**
     * Tests whether the SASL mechanism with the given name is enabled on the
     * server and listed by the LDAP server in supportedSASLMechanisms.
     */
    protected boolean isSASLMechanismSupportedImpl(String mechanism) {
        //  First check whether the mechanism is supported at all on server
        if (!RealmManager.isSASLMechanismEnabled(mechanism)) {
            return false;
        }
        DirContext ctx = null;
        if (Log.dbgon()) {
            Log.debug("isSASLSupported : searching for - " + mechanism);
        }

        boolean supported = false;
        NamingEnumeration ne = null;
        try {
            ctx = ldap.getContext();
            String providerUrl = null;
            if (_usessl) {
                providerUrl = "ldaps://" + server;
            } else {
                providerUrl = "ldap://" + server;
            }
            if (Log.dbgon()) {
                Log.debug("[LDAP] isSASLSupported - " + "providerUrl" + " : " + providerUrl);
            }
            // The URL is passed as the name, so the attributes are read from the server's root
            // entry, where supportedSASLMechanisms is published.
            Attributes attrs = ctx.getAttributes(providerUrl, new String[]{"supportedSASLMechanisms"});
            if (Log.dbgon()) {
                Log.debug("[LDAP] isSASLSupported - " + "Attributes attrs" + " : " + attrs);
            }
            assert null != attrs;
            Attribute attr = attrs.get("supportedSASLMechanisms");
            if (null == attr) {
                return false;
            }
            ne = attr.getAll();
            while (ne.hasMoreElements()) {
                Object obj = ne.next();
                if (Log.dbgon()) {
                    Log.debug("[LDAP] isSASLSupported - " + "Object obj" + " : " + obj.getClass() + " , " + obj);
                }
                if (null != obj && obj instanceof String) {
                    // Mechanism names are compared exactly, with case.
                    if (((String) obj).equals(mechanism)) {
                        supported = true;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            if (Log.dbgon()) {
                Log.printStackTrace("[LDAP] isSASLSupported : ", ex);
            }
        } finally {
            if (null != ctx)
                ldap.recycleContext(ctx);
            if (ne != null) {
                try {
                    ne.close();
                } catch (Exception ce) {
                }
            }
        }
        return supported;
    }

    /**
     * Returns user from LDAP with complete attributes.
     */
    public CollaborationPrincipal getPrincipalUser(String uid) throws RealmException {
        // Looks the user up in the realm's root, as a login does.
        return getPrincipal(root, uid);
    }

    public String[] getSupportedMechanisms(boolean secureStream) {
        // The same static array is returned whether or not the stream is secure.
        return supportedMechanisms;
    }

    public SASLServerProvider getSASLProvider(String mechanism) {
        if (null == mechanism) {
            throw new NullPointerException("mechanism == null");
        }
        // Checks that the mechanism is in the supported list before any factory is consulted; a
        // name not in that list throws IllegalArgumentException.
        if (null == supportedMechanismsMap.get(mechanism)) {
            throw new IllegalArgumentException("mechanism not supported : " + mechanism);
        }
        SASLServerProviderFactory fac = (SASLServerProviderFactory) saslServerProviderFactories.get(mechanism);
        if (null != fac) {
            return fac.createInstance(mechanism);
        }
        // PLAIN is always in the supported list; when no configured factory provides it, the
        // built-in provider serves it.
        if (mechanism.equals(PLAIN_SASL_MECHANISM)) {
            return new PlainSASLProvider();
        }
        return null;
    }

    public boolean isDomainHosted(String domain) {
        return (null != domain) && domain.equalsIgnoreCase(NMS.getName());
    }

    public String[] listDomains(String searchbase) throws RealmException {
        // A domain list is returned only when domains are ignored or the base is exactly root,
        // compared as a case-sensitive string.
        if (!ignoreDomains() && ((null == searchbase)||(!searchbase.equals(root)))) {
            return null;
        }
        return new String[]{NMS.getName()};
    }

    private static void initializeSASL() {
        ServerConfig sc = ServerConfig.getServerConfig();
        String mechs = sc.getConfigValue(mechanismFactories, null);
        if (null != mechs) {
            // The configuration holds factory class names separated by spaces, tabs or commas.
            StringTokenizer st = new StringTokenizer(mechs, " \t,");
            List list = new LinkedList();
            while (st.hasMoreTokens()) {
                String next = st.nextToken();
                list.add(next);
            }
            // The factories are processed from last to first, so the first one listed handles each
            // mechanism last and owns it in the map.
            Collections.reverse(list);
            Iterator iter = list.iterator();
            List supportedMechanismsList = new LinkedList();
            supportedMechanismsList.add(PLAIN_SASL_MECHANISM);
            while (iter.hasNext()) {
                String mechFac = (String) iter.next();
                SASLServerProviderFactory fac = null;
                try {
                    Class clazz = Class.forName(mechFac);
                    // Each named class must implement SASLServerProviderFactory and have a public
                    // no-argument constructor; a class that fails to load or to construct is
                    // logged and skipped.
                    if (!SASLServerProviderFactory.class.isAssignableFrom(clazz)) {
                        throw new IllegalArgumentException("Specified class is not an instance of SASLServerProviderFactory");
                    }
                    Constructor cons = clazz.getConstructor();
                    Object obj = cons.newInstance();
                    assert obj instanceof SASLServerProviderFactory;
                    fac = (SASLServerProviderFactory) obj;
                } catch (Exception ex) {
                    Log.error("Specified mechanism factory cannot be loaded and initialised : " + mechFac);
                    Log.printStackTrace(ex);
                } catch (Error err) {
                    Log.error("Specified mechanism factory cannot be loaded and initialised : " + mechFac);
                    Log.printStackTrace(err);
                }
                if (null != fac) {
                    String[] mecs = fac.getSupportedMechanisms();
                    if ((null == mecs) || mecs.length <= 0) {
                        Log.error("Specified mechanism factory does not expose any mechanisms : " + mechFac);
                    } else {
                        int count = mecs.length;
                        // Mechanisms are added from the last to the first, and a name already
                        // claimed is removed and added again. For example, with factories A then
                        // B, where B offers x,y and A offers y,z, the list grows to PLAIN,x,z,y.
                        // After the final reverse it reads y,z,x,PLAIN, and y belongs to A.
                        while (count > 0) {
                            --count;
                            String mech = mecs[count];
                            if (null != saslServerProviderFactories.get(mech)) {
                                supportedMechanismsList.remove(mech);
                            }
                            supportedMechanismsList.add(mech);
                            saslServerProviderFactories.put(mech, fac);
                        }
                    }
                }
            }
            Collections.reverse(supportedMechanismsList);
            supportedMechanisms = (String[]) supportedMechanismsList.toArray(new String[0]);
        } else {
            // Without configured factories, PLAIN is the only mechanism.
            supportedMechanisms = new String[1];
            supportedMechanisms[0] = PLAIN_SASL_MECHANISM; // PLAIN mandatory authentication mechanism
        }
        // Fills the membership map that getSASLProvider checks, keying each name to itself.
        for (int count = 0; count < supportedMechanisms.length; ++count) {
            supportedMechanismsMap.put(supportedMechanisms[count], supportedMechanisms[count]);
        }
    }
}
