/*
 * Moves file-based access-control lists into the policy store and role directory, reading one .acl
 * file per permission from the acls folder under the instance config directory. main loads the
 * server configuration, then init reads the LDAP and policy-store settings, gets an admin SSO
 * token, builds the PolicyManager and opens the LDAP connection, all kept in static fields that
 * the migrate methods rely on. When iim.policy.store is already "identity", init only sets a flag
 * and nothing is migrated. Otherwise each permission is migrated in turn: a d line rewrites an
 * action of a default rule, listed users are added to a role, and groups become LDAPGroups
 * subjects of a named policy. Uids and group names are resolved to DNs over LDAP, and done closes
 * the connection at the end.
 */
package com.meltatra.im.server;

import com.meltatra.am.sdk.AMRole;
import com.meltatra.am.sdk.AMStoreConnection;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;
import com.sun.identity.authentication.internal.AuthContext;
import com.sun.identity.authentication.internal.AuthPrincipal;
import com.sun.identity.policy.Policy;
import com.sun.identity.policy.PolicyManager;
import com.sun.identity.policy.Rule;
import com.sun.identity.policy.SubjectTypeManager;
import com.sun.identity.policy.interfaces.Subject;
import com.sun.im.identity.util.Auth;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;

import org.netbeans.lib.collab.util.StringUtility;

/**
 * MigrateAcl - iPlanet Instant Messaging -
 */

public final class MigrateAcl{

    /**
     * Service names; the migrate wrappers pass the same strings as literals.
     */
    public static final String IM_SERVICE = "SunIM";
    public static final String PRESENCE_SERVICE = "SunPresence";

    /**
     * Relative default path, replaced by the value after -c in main before ServerConfig.init reads
     * it.
     */
    private static String _configFile = "../config/iim.conf";
    /**
     * Set by init from iim.instancedir, so getConfigDir and getFile give usable paths only after
     * init.
     */
    private static String _instanceDir;
    /**
     * Set true by init when the policy store is already "identity"; main then prints a notice and
     * skips every migrate step.
     */
    private static boolean _migrated = false;

    /**
     * getFile combines these, so a key such as "sysWatch" maps to
     * <instancedir>/config/acls/sysWatch.acl.
     */
    static final String EXT = ".acl";
    static final String SUBDIR = "acls";

    /**
     * pm and ld are created by init; the migrate methods use them without checks and assume init
     * returned true.
     */
    private static PolicyManager pm     = null;
    private static AuthContext lc       = null;
    private static LDAPConnection ld    = null;
    
    /**
     * Filled from the iim_ldap settings by init; searchBase is also the suffix of every role DN
     * built below.
     */
    private static String searchBase         = null;
    private static String uidSearchFilter   = null;
    private static String groupSearchFilter = null;
    /**
     * Admin token from getToken, reused for the PolicyManager and for each AMStoreConnection.
     */
    private static SSOToken token      = null;

    /**
     * Creates a token for the admin DN and password from Auth, stores it in the static field and
     * returns it. On failure the error is only logged and the earlier field value (null at first)
     * is returned, so callers can get null.
     */
    static SSOToken getToken() {
        try {
            String bindDN = Auth.getAdminDN();
            String password = Auth.getAdminPassword();
            SSOTokenManager manager = SSOTokenManager.getInstance();
            token = manager.createSSOToken(new AuthPrincipal(bindDN), password);
        } catch (Exception e) {
            Log.error("(MigrateAcl) getToken exception: "+e.toString());
        }
        return token;
    }
    
    private static String getConfigDir() {
        return _instanceDir+File.separator+"config";
    }

    private static File getFile(String key) {
        String filename = key+EXT;
        File f = new File(getConfigDir(), SUBDIR);
        return new File(f, filename);
    }

    /**
     * Returns true when migration may go ahead or is not needed, and false when the PolicyManager
     * cannot be built or the LDAP connection fails.
     */
    private static boolean init() {
        if (Log.dbgon()) {
            Log.debug("(MigrateAcl) init");
        }
        ServerConfig sc = ServerConfig.getServerConfig();
        // With no iim.instancedir setting the working directory is used.
        _instanceDir = sc.getSetting("iim.instancedir","."); //$NON-NLS-1$
        
        String version = sc.getSetting("iim.policy.store","identity");
        // Policies are already in the identity store: flag it and return before any token, policy
        // manager or LDAP setup.
        if ( version.equals("identity") ) {
            _migrated = true;
            return true;
        }
        
        // Spaces are stripped before the base is used in searches and in role DNs.
        searchBase = LDAPRealm.removeSpaces(sc.getSetting("iim_ldap.searchbase",""));
        // The login filter must contain {0}; getUserDN puts the uid there.
        uidSearchFilter = sc.getSetting("iim_ldap.loginfilter", "(&(objectclass=inetorgperson)(uid={0}))");
        groupSearchFilter = sc.getSetting("iim_ldap.groupbrowsefilter", "(objectclass=groupofuniquenames)");
        
    	if (Log.dbgon()) { Log.debug("(MigrateAcl) searchBase: "+searchBase); }
    	if (Log.dbgon()) { Log.debug("(MigrateAcl) uidSearchFilter: "+uidSearchFilter); }
    	if (Log.dbgon()) { Log.debug("(MigrateAcl) groupSearchFilter: "+groupSearchFilter); }
    	
        try {
            // getToken logs its own errors and can return null, so a failure usually shows up when
            // the PolicyManager is built.
            token = getToken();
            pm = new PolicyManager(token);
        } catch (Exception e) {
            Log.error("(MigrateAcl) init exception: "+e.toString());
            return false;
        }

        // LDAP
        try{
            String ldapServer = sc.getSetting("iim_ldap.host","");
            // The setting is "host" or "host:port". With no colon, or a colon at index 0, the
            // whole string is the host and the port stays 389; "dir:1389" gives host "dir" and
            // port 1389. A non-numeric port throws NumberFormatException, caught below, and init
            // fails.
            int n = ldapServer.indexOf(':');
            String ldapHost = null;
            int ldapPort = 389;
            if (n <= 0) {
                ldapHost = ldapServer;
                ldapPort = 389;
            } else {
                ldapHost = ldapServer.substring(0, n);
                ldapPort = Integer.parseInt(ldapServer.substring(n+1));
            }
            if (Log.dbgon()) { Log.debug("(MigrateAcl) ldapHost: "+ldapHost); }
            if (Log.dbgon()) { Log.debug("(MigrateAcl) ldapPort: "+ldapPort); }
            ld = new LDAPConnection();
            // LDAP protocol version 3, bound as the same admin DN used for the SSO token.
            ld.connect(3, ldapHost, ldapPort, Auth.getAdminDN(), Auth.getAdminPassword());
            return true;
        } catch (LDAPException le) {
            Log.error("(MigrateAcl) Failed to init ldap host : "+le.toString());
            return false;
        } catch (Exception e) {
            Log.error("(MigrateAcl) Failed to init ldap host : "+e.toString());
            return false;
        }
    }

    /**
     * Disconnects only when a connection exists and is open; errors from disconnect are swallowed.
     */
    private static void done() {
        if (ld != null && ld.isConnected()) {
            try {
                ld.disconnect();
            } catch (LDAPException e) {}
        }
    }

    /**
     * Puts the uid, after StringUtility.unquoteSpecialCharacters, into {0} of the login filter,
     * searches the subtree under searchBase and returns the DN of the first entry whose first uid
     * value equals the uid, ignoring case. Returns null when nothing matches or the search fails;
     * a failure is only logged.
     */
    private static String getUserDN(String uid) {
        String userDN = null;
        int searchScope = LDAPConnection.SCOPE_SUB;
        String[] getAttrs = new String[] { "cn", "uid" };
        try{
            String searchfor = StringUtility.replaceString("{0}",StringUtility.unquoteSpecialCharacters(uid),uidSearchFilter);
            if (Log.dbgon()) { Log.debug("(MigrateAcl) searchfilter: "+searchfor); }
            LDAPSearchResults res = ld.search(searchBase, searchScope,searchfor,getAttrs,false);
            while(res.hasMoreElements()) {
                LDAPEntry entry = res.next();
                LDAPAttribute attr = entry.getAttribute("uid");
                Enumeration vals = attr.getStringValues();
                String val = null;
                if(vals != null)
                    val = (String)vals.nextElement();
                // Only the first uid value is compared, so a broad filter still yields an exact,
                // case-insensitive match.
                if (val != null && val.equalsIgnoreCase(uid)) {
                    userDN = entry.getDN();
                    if (Log.dbgon()) { Log.debug("(MigrateAcl) Found userDN: "+userDN); }
                    break;
                }
            }
        } catch (LDAPException e) {
            Log.error("(MigrateAcl) Failed to search for uid - "+uid+" : "+e.toString());
        }

        return userDN;
    }

    /**
     * Lists every entry that matches the group browse filter and returns the one whose DN equals
     * the given string, ignoring case. The .acl group value must therefore be a full DN; a bare
     * group name never matches. Returns null when there is no match or the search fails.
     */
    private static String getGroupDN(String group) {
        String groupDN = null;
        int searchScope = LDAPConnection.SCOPE_SUB;
        String[] getAttrs = new String[] { "cn", "dn" };
        try{
            LDAPSearchResults res = ld.search(searchBase, searchScope,groupSearchFilter,getAttrs,false);
            while (res.hasMoreElements()) {
                LDAPEntry entry = res.next();
                String dn = entry.getDN();
                if (dn != null && dn.equalsIgnoreCase(group)) {
                    groupDN = dn;
                    if (Log.dbgon()) { Log.debug("(MigrateAcl) Found groupDN: "+groupDN); }
                    break;
                }
            }
        } catch (LDAPException e) {
            Log.error("(MigrateAcl) Failed to search for group - "+group+" : "+e.toString());
        }

        return groupDN;
    }

    /**
     * Applies one .acl file to one permission. attr names the action in the default rule,
     * policyString the policy that receives group subjects, and roleString the cn of the role that
     * receives users. Any exception is logged as a warning and ends the step, and the reader is
     * closed in every case.
     */
    private static void migrate(File f, String service, String attr, String policyString, String roleString) {
        BufferedReader d = null;

        if (Log.dbgon()) { Log.debug("(MigrateAcl) migrating access based on "+f.getAbsolutePath()+" for attribute "+attr); }

        // Becomes true only when a d line sets the action to allow, and then stays true even if a
        // later d line says false.
        boolean defaultAccess = false;
        // Sets drop duplicate uids and groups before the LDAP lookups.
        Set userList = new HashSet();
        Set groupList = new HashSet();

        try {
            d = new BufferedReader(
             new FileReader(f));
            String line = null;
            while(null != (line = d.readLine())){
                line = line.trim();
                if(line.equals("")) continue;

                // line format:
                // u:<uid>
                // g:<group>
                // d:true|false

                StringTokenizer st = new StringTokenizer(line, ":");
                // The line is split on ':', so only the text between the first and second colon
                // becomes the value. A line with a single token, such as "u:", is skipped.
                if(st.countTokens() < 2){
                    // skip malformed lines
                    continue;
                }

                String type = st.nextToken();
                type = type.trim();

                String value = st.nextToken();
                value = value.trim();

                if (type.equals("u")) {
                    userList.add(value);
                }
                else if (type.equals("g")) {
                    groupList.add(value);
                }
                else if (type.equals("d")) {
                    // Each d line reloads the shared default policy, rewrites one action and saves
                    // the policy at once, so a later d line overrides the stored value of an
                    // earlier one.
                    Policy p = pm.getPolicy("Default instant messaging and presence access");
                    String defaultRule = null;
                    // "SunIM" selects IMDefaultRule; any other service selects
                    // PresenceDefaultRule.
                    if (service.equals("SunIM")) {
                        defaultRule = "IMDefaultRule";
                    } else {
                        defaultRule = "PresenceDefaultRule";
                    }
                    Rule r = p.getRule(defaultRule);
                    Map actionValues = r.getActionValues();
                    Map newActions = new HashMap();
                    // Every action is copied into newActions, and only the one matching attr
                    // (ignoring case) is reset to a single value: "d:true" gives {allow}, any
                    // other text gives {deny}. All other actions keep their value sets.
                    if (actionValues != null && !actionValues.isEmpty()) {
                        for (Iterator i=actionValues.keySet().iterator();i.hasNext();) {
                            String action = (String)i.next();
                            Set values = (Set)actionValues.get(action);
                            if (action.equalsIgnoreCase(attr)) {
                                String v = "deny";
                                if (value.equalsIgnoreCase("true")) {
                                    v = "allow";
                                    defaultAccess = true;
                                }
                                values.clear();
                                values.add(v);
                            }
                            newActions.put(action,values);
                        }
                    }
                    // The rule is rebuilt with the same name, service type and resource, so
                    // replaceRule swaps it in place inside the policy.
                    Rule nr = new Rule(defaultRule, r.getServiceTypeName(), r.getResourceName(), newActions);
                    p.replaceRule(nr);
                    if (Log.dbgon()) { Log.debug("(MigrateAcl) replace policy rule: "+nr); }
                    pm.replacePolicy(p);
                }
            }

            // add user to role
            if (!defaultAccess) {
                // Users and groups are migrated only when default access was not set to allow;
                // with a default of allow they are dropped.
                if (userList.size() > 0 || groupList.size() > 0) {
                    AMStoreConnection connection = new AMStoreConnection(token);
                    // The role DN is built from roleString and searchBase, giving "cn=IM News
                    // Administrator," followed by searchBase for the news step.
                    String roleDN = "cn="+roleString+","+searchBase;
                    AMRole role = connection.getRole(roleDN);

                    Set addList = new HashSet();
                    if (userList.size() > 0) {
                        for (Iterator i=userList.iterator();i.hasNext();) {
                            // Uids that resolve to no DN are skipped without a message beyond the
                            // lookup's own log.
                            String userDN = getUserDN((String)i.next());
                            if (userDN != null) {
                                addList.add(userDN);
                            }
                        }
                    }

                    // Called even when no uid resolved, in which case addList is empty.
                    role.addUsers(addList);

                    if (groupList.size() > 0) {
                        for (Iterator i=groupList.iterator();i.hasNext();) {
                            String groupDN = getGroupDN((String)i.next());
                            if (groupDN != null) {
                                // For each resolved group the policy is reloaded, gets an
                                // LDAPGroups subject named by the group DN and holding that DN,
                                // and is saved: one store round trip per group.
                                SubjectTypeManager stm = pm.getSubjectTypeManager();
                                Policy p = pm.getPolicy(policyString);
                                Subject subject = stm.getSubject("LDAPGroups");
                                Set subjectValues = new HashSet();
                                subjectValues.add(groupDN);
                                subject.setValues(subjectValues);
                                p.addSubject(groupDN,subject);
                                pm.replacePolicy(p);
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.warning("(MigrateAcl) migrate exception: "+e.toString());
        } finally {
            try {
                if (d != null) {
                    d.close();
                }
            } catch (Exception e) {}
        }

        return;
    }


    /**
     * Each wrapper ties one .acl file to its action, policy and role, and main calls them in this
     * order before migrateAdmin.
     */
    static void migrateTopicsAddDel() {
        migrate(getFile("sysTopicsAdd"), "SunIM", "sunIMAllowNewsManage", 
          "Ability to manage instant messaging news channels", "IM News Administrator");
    }

    static void migrateSendAlerts() {
        migrate(getFile("sysSendAlerts"), "SunIM", "sunIMAllowAlertsSend", 
          "Ability to send instant messaging alerts", "IM Allow Send Alerts Role");
    }

    static void migrateRoomsAddDel() {
        migrate(getFile("sysRoomsAdd"), "SunIM", "sunIMAllowForumManage", 
          "Ability to manage instant messaging conference rooms", "IM Conference Rooms Administrator");
    }

    static void migrateSaveUserSettings() {
        migrate(getFile("sysSaveUserSettings"), "SunIM", "sunIMAllowUserSettings", 
          "Ability to change own instant messaging user settings", "IM Allow User Settings Role");
    }

    static void migrateWatch() {
        // The only wrapper that passes "SunPresence", so a d line here edits PresenceDefaultRule.
        migrate(getFile("sysWatch"), "SunPresence", "sunPresenceAllowAccess", 
          "Ability to watch changes on other instant messaging users", "IM Allow Watch Changes Role");
    }

    /**
     * Like migrate() but with no default line. Groups are added to the admin policy as they are
     * read, while users are collected and added to the IM Administrator role only after the whole file
     * is read. Any exception stops the rest of the file.
     */
    static void migrateAdmin() {
        BufferedReader d = null;

        if (Log.dbgon()) { Log.debug("(MigrateAcl) migrating sysAdmin"); }

        Set userList = new HashSet();
        AMRole role = null;
        try {
            File f = getFile("sysAdmin");
            d = new BufferedReader(
                new FileReader(f));
            // The role is fetched before any line is read, so an exception here ends the step
            // before any group is added.
            AMStoreConnection connection = new AMStoreConnection(token);
            String roleDN = "cn=IM Administrator,"+searchBase;
            role = connection.getRole(roleDN);

            String line = null;
            while(null != (line = d.readLine())){
                line = line.trim();
                if(line.equals("")) continue;

                // line format:
                // u:<uid>
                // g:<group>

                StringTokenizer st = new StringTokenizer(line, ":");
                if(st.countTokens() < 2){
                    // skip malformed lines
                    continue;
                }

                String type = st.nextToken();
                type = type.trim();

                String value = st.nextToken();
                value = value.trim();

                if (type.equals("u")) {
                    String userDN = getUserDN(value);
                    if (userDN != null) {
                        userList.add(userDN);
                    }
                }
                else if (type.equals("g")) {
                    String groupDN = getGroupDN(value);
                    if (groupDN != null) {
                        SubjectTypeManager stm = pm.getSubjectTypeManager();
                        // Group subjects go to the fixed admin policy, which is reloaded and saved
                        // once for each group, as in migrate.
                        Policy p = pm.getPolicy("Ability to administer Instant Messaging and Presence Service");
                        Subject subject = stm.getSubject("LDAPGroups");
                        Set subjectValues = new HashSet();
                        subjectValues.add(groupDN);
                        subject.setValues(subjectValues);
                        p.addSubject(groupDN,subject);
                        pm.replacePolicy(p);
                    }
                }
            }

            // Users are added in one call after the whole file is read, so an exception partway
            // through drops the collected users while groups already saved remain.
            if (userList != null && !userList.isEmpty()) {
                role.addUsers(userList);
            }

        } catch (Exception e) {
            Log.error("(MigrateAcl) migrateAdmin exception: "+e.toString());
        }

    }


    
    public static void main(String[] args) {

        // check for config file arguments
        for (int i = 0; i < args.length; i++) {
            // -c takes the next argument as the config path; a -c at the very end is ignored.
            if(args[i].equals("-c")){
                if(i + 1 < args.length) {
                    _configFile = args[++i];
                    if (Log.dbgon()) { Log.debug("(MigrateAcl) config file: "+_configFile); }
                }
            }
        }
        // These must run before init, which reads settings through ServerConfig.getServerConfig
        // and logs through Log.
        ServerConfig.init(_configFile);
        Log.init();
        Settings.getSettings();

        if (init()) {
            if ( _migrated ) {
                System.out.println("Access control files already migrated to Identity Server.  In order to re-migrate, change iim.policy.store to \"file\"");
            } else {
                // Each step logs and absorbs its own exceptions, so a failing step does not stop
                // the ones after it.
                migrateTopicsAddDel();
                migrateSendAlerts();
                migrateRoomsAddDel();
                migrateSaveUserSettings();
                migrateWatch();
                migrateAdmin();
                // Reached only on the migration path; when already migrated, init returned before
                // opening LDAP.
                done();
            }
            // Exit status is 0 both after migration and when already migrated, and 1 only when
            // init fails.
            System.exit(0);
        } else {
            Log.error("(MigrateAcl) init fails");
            System.exit(1);
        }
    }
}
