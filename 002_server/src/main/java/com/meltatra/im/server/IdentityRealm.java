/*
 * Extends the LDAP realm so that users, roles and per-user rights come from an identity store and
 * its policy engine, reached through an administrator token obtained with the LDAP bind
 * credentials. The constructor must run first. It opens the admin token and store connection,
 * reads attribute-name schemas for the IM, presence and older IM services, finds the role DNs, and
 * reads default rights from the default policy into static fields that every instance shares.
 * Authentication maps a domain to an organization DN, gets a token for the user, then merges
 * service values, policy decisions and legacy flags into one map that becomes a LocalUser.
 * Domain-to-DN and DN-to-domain lookups are cached in two static maps that a daemon timer purges,
 * and the class also handles registration, removal, password changes and an extra SSO SASL
 * mechanism.
 */
package com.meltatra.im.server;

import com.meltatra.am.sdk.AMException;
import com.meltatra.am.sdk.AMOrganization;
import com.meltatra.am.sdk.AMPeopleContainer;
import com.meltatra.am.sdk.AMRole;
import com.meltatra.am.sdk.AMStoreConnection;
import com.meltatra.am.sdk.AMUser;
import com.meltatra.im.server.sasl.IdentitySSOSASLProvider;
import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;
import com.sun.identity.policy.ActionDecision;
import com.sun.identity.policy.Policy;
import com.sun.identity.policy.PolicyDecision;
import com.sun.identity.policy.PolicyEvaluator;
import com.sun.identity.policy.PolicyException;
import com.sun.identity.policy.PolicyManager;
import com.sun.identity.policy.ProtectedResource;
import com.sun.identity.policy.Rule;
import com.sun.identity.policy.SubjectTypeManager;
import com.sun.identity.policy.interfaces.Subject;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.SchemaType;
import com.sun.identity.sm.ServiceManager;
import com.sun.identity.sm.ServiceSchema;
import com.sun.identity.sm.ServiceSchemaManager;
import com.sun.im.identity.util.Auth;
import com.sun.im.provider.PolicyProvider;
import com.sun.im.provider.RealmException;
import com.sun.im.provider.RealmSearchResults;
import com.sun.im.provider.SASLServerProvider;
import com.sun.im.service.CollaborationGroup;
import com.sun.im.service.CollaborationPrincipal;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;

import org.netbeans.lib.collab.util.StringUtility;

public class IdentityRealm extends LDAPRealm {

    /**
     * Lower-cased names of IM and presence attributes. Attribute keys read from the store are
     * lower-cased before this membership test; a key found here is stored in the user map in lower
     * case, while other keys keep the case the store returned.
     */
    private static final Set IM_AMATTRIBUTE_SET = new HashSet();

    static {
        IM_AMATTRIBUTE_SET.add ("sunPresenceDefaultAccess".toLowerCase());
        IM_AMATTRIBUTE_SET.add ("sunPresenceAccessDenied".toLowerCase());
        IM_AMATTRIBUTE_SET.add ("sunPresenceAccessPermitted".toLowerCase());
        IM_AMATTRIBUTE_SET.add ("sunPresencePrivacy".toLowerCase());
        IM_AMATTRIBUTE_SET.add ("sunPresenceEntityDefaultAccess".toLowerCase());
        IM_AMATTRIBUTE_SET.add ("sunPresenceEntityAccessDenied".toLowerCase());
        IM_AMATTRIBUTE_SET.add ("sunPresenceEntityAccessPermitted".toLowerCase());
        IM_AMATTRIBUTE_SET.add ("sunPresenceUserPrivacy".toLowerCase());
        IM_AMATTRIBUTE_SET.add ("sunIMProperties".toLowerCase());
        IM_AMATTRIBUTE_SET.add ("sunIMRoster".toLowerCase());
        IM_AMATTRIBUTE_SET.add ("sunIMConferenceRoster".toLowerCase());
        IM_AMATTRIBUTE_SET.add ("sunIMNewsRoster".toLowerCase());
        IM_AMATTRIBUTE_SET.add ("sunIMPrivateSettings".toLowerCase());
        IM_AMATTRIBUTE_SET.add ("sunIMUserProperties".toLowerCase());
        IM_AMATTRIBUTE_SET.add ("sunIMUserRoster".toLowerCase());
        IM_AMATTRIBUTE_SET.add ("sunIMUserConferenceRoster".toLowerCase());
        IM_AMATTRIBUTE_SET.add ("sunIMUserNewsRoster".toLowerCase());
        IM_AMATTRIBUTE_SET.add ("sunIMUserPrivateSettings".toLowerCase());
    }

    public static final String USER_SERVICE = "iPlanetAMUserService";

    /**
     * Service names passed to schema managers, policy evaluators and user creation.
     * SERVICE_VERSION is the fallback when a service's version cannot be read.
     */
    public static final String IM_SERVICE   = "SunIM";
    public static final String PRESENCE_SERVICE   = "SunPresence";
    public static final String SERVICE_VERSION   = "1.0";

    /**
     * Older IM service whose dynamic attributes are optional: if its schema cannot be read, the
     * constructor only logs it and legacy flags are skipped while loading attributes.
     */
    public static final String IM_51_SERVICE   = "SunIMService";

    /**
     * Action names in the default policy's rules. The first value of each becomes a default
     * returned by the get...Default accessors.
     */
    public static final String TOPICS_ATTR    = "sunIMAllowNewsManage";
    public static final String ROOMS_ATTR     = "sunIMAllowForumManage";
    public static final String SENDALERTS_ATTR     = "sunIMAllowAlertsSend";
    public static final String WATCH_ATTR     = "sunPresenceAllowAccess";
    public static final String SAVEUSERSETTINGS_ATTR = "sunIMAllowUserSettings";
    /**
     * Policy names are passed unchanged to the policy manager, so they must match the policy names
     * held in the store exactly.
     */
    public static final String DEFAULT_POLICY = "Default instant messaging and presence access";
    public static final String ADMIN_POLICY   = "Ability to administer Instant Messaging and Presence Service";
    public static final String TOPICS_POLICY  = "Ability to manage instant messaging news channels";
    public static final String ROOMS_POLICY   = "Ability to manage instant messaging conference rooms";
    public static final String SENDALERTS_POLICY   = "Ability to send instant messaging alerts";
    public static final String WATCH_POLICY   = "Ability to watch changes on other instant messaging users";
    public static final String SAVEUSERSETTINGS_POLICY = "Ability to change own instant messaging user settings";

    /**
     * Rule names inside the default policy. The IM rule supplies the news, rooms, alerts and
     * settings defaults, and the presence rule supplies the watch default.
     */
    public static final String IM_DEFAULT_RULE = "IMDefaultRule";
    public static final String PRESENCE_DEFAULT_RULE = "PresenceDefaultRule";

    /**
     * Role names searched in the root organization by the constructor; only the first matching DN
     * of each is kept.
     */
    public static final String ADMIN_ROLE     = "IM Administrator";
    public static final String TOPICS_ROLE    = "IM News Administrator";
    public static final String ROOMS_ROLE     = "IM Conference Rooms Administrator";
    public static final String SENDALERTS_ROLE     = "IM Allow Send Alerts Role";
    public static final String WATCH_ROLE     = "IM Allow Watch Changes Role";
    public static final String SAVEUSERSETTINGS_ROLE = "IM Allow User Settings Role";

    /**
     * Attribute-name sets filled by the constructor from the service schemas. They are static, so
     * each new instance replaces the sets that all instances see.
     */
    public static Set _userAttributeNames = null;
    public static Set _imPolicyAttributeNames = null;
    public static Set _presencePolicyAttributeNames = null;
    public static Set _oldIMServiceAttributeNames = null;
    public static Set _dynamicAttributeNames = null;

    /**
     * Role DNs found at start-up. Each stays null when its role is missing, and the matching
     * get...Users accessor then returns null.
     */
    public static String _IMAdminRoleDN = null;
    public static String _IMTopicsRoleDN = null;
    public static String _IMRoomsRoleDN = null;
    public static String _IMSendAlertsRoleDN = null;
    public static String _IMWatchRoleDN = null;
    public static String _IMSaveUserSettingsRoleDN = null;
    /**
     * Admin-role members read once at start-up; getIMAdminUsers re-reads the role instead of
     * returning this set.
     */
    public static Set    _IMAdminUsers = null;

    /**
     * Default rights read from the default policy rules. They stay null when a rule has no action
     * values or start-up failed before reaching them.
     */
    private static String _topicsDefault = null;
    private static String _roomsDefault = null;
    private static String _sendAlertsDefault = null;
    private static String _watchDefault = null;
    private static String _saveUserSettingsDefault = null;

    /**
     * Name of the organization attribute that holds a domain. The constructor replaces
     * userDomainAttr with a configured value, and getDomainName reads that attribute.
     */
    private static String userDomainAttrDef  = "sunPreferredDomain";
    private static String aliasDomainAttrDef = "associatedDomain";

    private static String userDomainAttrName  = userDomainAttrDef;
    private static String aliasDomainAttrName = aliasDomainAttrDef;
    private static String userDomainAttr;
    private static String aliasDomainAttr;

    /**
     * Admin token and store connection used by every lookup; ensureAdminConnection replaces both
     * when the token is no longer valid.
     */
    private AMStoreConnection _adminConnection = null;
    private SSOToken          _adminToken = null;

    /**
     * Static policy provider, created by getPolicyProvider on the first request.
     */
    private static PolicyProvider _policyProvider = null;

    /**
     * Only SSO, SMS, AM and policy exceptions are caught and logged, so on those the object is
     * still built with whatever state was set before the failure; any other exception aborts
     * construction.
     */
    public IdentityRealm () throws RealmException, FileNotFoundException, IOException, SSOException, SMSException, AMException, Exception {
        super();

        // Empty sets come first, so code that iterates or adds to them still has sets if a schema
        // read below fails.
        _userAttributeNames = new HashSet();
        _imPolicyAttributeNames = new HashSet();
        _presencePolicyAttributeNames = new HashSet();
        _dynamicAttributeNames = new HashSet();

        try {
            ServerConfig sc = ServerConfig.getServerConfig();
            // The setting key looked up here is the default attribute name itself, and that same
            // name is the fallback value.
            userDomainAttr = sc.getSetting(userDomainAttrName, userDomainAttrDef);
            aliasDomainAttr = sc.getSetting(aliasDomainAttrName, aliasDomainAttrDef);

            String bindDN = this.ldap.getBindDN();
            // Authenticates as the LDAP bind DN to get the admin token that every later store,
            // schema and policy call uses.
            _adminToken = Auth.getAdminSSOToken (bindDN, this.ldap.getBindPassword());
            _adminConnection = new AMStoreConnection (_adminToken);

            if (Log.dbgon()) Log.debug ("[Identity] open called, getting user attributes names.");

            // The version comes from getServiceVersion, which needs _adminToken, so the token must
            // be set before this point.
            ServiceSchemaManager imSsm = new ServiceSchemaManager (
                    _adminToken, IM_SERVICE, getServiceVersion (IM_SERVICE));
            ServiceSchema imSs = imSsm.getSchema(SchemaType.USER);
            // Replaces the set created above with the schema's own set; the presence user
            // attribute names are added into it further down.
            _userAttributeNames = imSs.getAttributeSchemaNames ();
            if (Log.dbgon()) Log.debug("[Identity] sunIM user service attributes: " + _userAttributeNames);

            ServiceSchema imDss = imSsm.getSchema(SchemaType.DYNAMIC);
            _dynamicAttributeNames = imDss.getAttributeSchemaNames ();
            if (Log.dbgon()) Log.debug("[Identity] sunIM dynamic service attributes: " + _dynamicAttributeNames);

            // Policy-type attribute names are the action names later requested from the IM policy
            // evaluator.
            _imPolicyAttributeNames = imSsm.getServiceAttributeNames (SchemaType.POLICY);
            if (Log.dbgon()) Log.debug("[Identity] sunIM policy attributes: " + _imPolicyAttributeNames);

            ServiceSchemaManager presenceSsm = new ServiceSchemaManager (
                    _adminToken, PRESENCE_SERVICE, getServiceVersion (PRESENCE_SERVICE));
            ServiceSchema presenceSs = presenceSsm.getSchema(SchemaType.USER);
            Set presenceUserAttributeNames = presenceSs.getAttributeSchemaNames ();
            if (Log.dbgon()) Log.debug("[Identity] sunPresence user service attributes: " + presenceUserAttributeNames);
            // Merging gives a single set of IM and presence user attributes, which
            // loadUserAttrsFromIMPresenceService reads in one call.
            _userAttributeNames.addAll(presenceUserAttributeNames);

            ServiceSchema presenceDss = presenceSsm.getSchema(SchemaType.DYNAMIC);
            Set presenceDynamicAttributeNames = presenceDss.getAttributeSchemaNames ();
            if (Log.dbgon()) Log.debug("[Identity] sunPresence dynamic service attributes: " + presenceDynamicAttributeNames);
            _dynamicAttributeNames.addAll(presenceDynamicAttributeNames);

            // Presence policy action names, requested from the presence evaluator when user
            // attributes are loaded.
            _presencePolicyAttributeNames = presenceSsm.getServiceAttributeNames (SchemaType.POLICY);
            if (Log.dbgon()) Log.debug("[Identity] sunPresence policy attributes: " + _presencePolicyAttributeNames);

            // Nested try: a failure reading the older service leaves _oldIMServiceAttributeNames
            // unchanged, and start-up continues with the role lookups.
            try {
                ServiceSchemaManager oldIMSsm = new ServiceSchemaManager (
                        _adminToken, IM_51_SERVICE, getServiceVersion (IM_51_SERVICE));
                _oldIMServiceAttributeNames = oldIMSsm.getServiceAttributeNames (SchemaType.DYNAMIC);
                if (Log.dbgon()) Log.debug("[Identity] old sunIMService dynamic attributes: " + _oldIMServiceAttributeNames);
            } catch (Exception oe) {
                Log.info ("[Identity] no old sunIMService attributes: " + oe.getMessage());
            }

            // Root organization, where the role searches below run.
            String orgDN    = _adminConnection.getOrganizationDN( "/", null );
            AMOrganization  org1 = _adminConnection.getOrganization( orgDN );

            // If several roles match, the iterator's first element is kept. If none match, the DN
            // field keeps its earlier value.
            Set _IMAdminRoleDNs = org1.searchRoles(ADMIN_ROLE, 1);
            if (_IMAdminRoleDNs != null && _IMAdminRoleDNs.size() > 0) {
                _IMAdminRoleDN = (String) _IMAdminRoleDNs.iterator().next();
            }
            if (Log.dbgon()) Log.debug("[Identity] admin role DNs: " + _IMAdminRoleDNs);
            if (Log.dbgon()) Log.debug("[Identity] admin role DN:  " + _IMAdminRoleDN);

            // Members are read only when the admin role exists.
            if (_IMAdminRoleDN != null) {
                AMRole role = _adminConnection.getRole (_IMAdminRoleDN);
                _IMAdminUsers = role.getUserDNs();
                if (Log.dbgon()) Log.debug("[Identity] admin user DNs: " + _IMAdminUsers);
            }

            // The remaining roles follow the same pattern, but only their DNs are stored; their
            // members are read on demand through getRoleUsers.
            Set _IMTopicsRoleDNs = org1.searchRoles(TOPICS_ROLE, 1);
            if (_IMTopicsRoleDNs != null && _IMTopicsRoleDNs.size() > 0) {
                _IMTopicsRoleDN = (String) _IMTopicsRoleDNs.iterator().next();
            }
            if (Log.dbgon()) Log.debug("[Identity] topics role DN:  " + _IMTopicsRoleDN);

            Set _IMRoomsRoleDNs = org1.searchRoles(ROOMS_ROLE, 1);
            if (_IMRoomsRoleDNs != null && _IMRoomsRoleDNs.size() > 0) {
                _IMRoomsRoleDN = (String) _IMRoomsRoleDNs.iterator().next();
            }
            if (Log.dbgon()) Log.debug("[Identity] rooms role DN:  " + _IMRoomsRoleDN);

            Set _IMSendAlertsRoleDNs = org1.searchRoles(SENDALERTS_ROLE, 1);
            if (_IMSendAlertsRoleDNs != null && _IMSendAlertsRoleDNs.size() > 0) {
                _IMSendAlertsRoleDN = (String) _IMSendAlertsRoleDNs.iterator().next();
            }
            if (Log.dbgon()) Log.debug("[Identity] send alerts role DN:  " + _IMSendAlertsRoleDN);

            Set _IMWatchRoleDNs = org1.searchRoles(WATCH_ROLE, 1);
            if (_IMWatchRoleDNs != null && _IMWatchRoleDNs.size() > 0) {
                _IMWatchRoleDN = (String) _IMWatchRoleDNs.iterator().next();
            }
            if (Log.dbgon()) Log.debug("[Identity] watch role DN:  " + _IMWatchRoleDN);

            Set _IMSaveUserSettingsRoleDNs = org1.searchRoles(SAVEUSERSETTINGS_ROLE, 1);
            if (_IMSaveUserSettingsRoleDNs != null && _IMSaveUserSettingsRoleDNs.size() > 0) {
                _IMSaveUserSettingsRoleDN = (String) _IMSaveUserSettingsRoleDNs.iterator().next();
            }
            if (Log.dbgon()) Log.debug("[Identity] save user settings role DN:  " + _IMSaveUserSettingsRoleDN);

            // Reads defaults from the two rules of the default policy. Each default is the first
            // value of its action, or null when the action is absent.
            PolicyManager pm = new PolicyManager(_adminToken);
            Policy p = pm.getPolicy(DEFAULT_POLICY);
            Rule r = p.getRule(IM_DEFAULT_RULE);

            // A null action map leaves the four IM defaults null.
            Map actVals = r.getActionValues();
            if (actVals != null) {
                _topicsDefault  = StringUtility.getFirstAttr(actVals.get(TOPICS_ATTR));
                _roomsDefault   = StringUtility.getFirstAttr(actVals.get(ROOMS_ATTR));
                _sendAlertsDefault   = StringUtility.getFirstAttr(actVals.get(SENDALERTS_ATTR));
                _saveUserSettingsDefault   = StringUtility.getFirstAttr(actVals.get(SAVEUSERSETTINGS_ATTR));
            }

            Rule pr = p.getRule(PRESENCE_DEFAULT_RULE);

            Map actionValues = pr.getActionValues();
            if (actionValues != null) {
                _watchDefault = StringUtility.getFirstAttr(actionValues.get(WATCH_ATTR));
            }

            if (Log.dbgon()) Log.debug("[Identity] _topicsDefault: " + _topicsDefault);
            if (Log.dbgon()) Log.debug("[Identity] _roomsDefault: " + _roomsDefault);
            if (Log.dbgon()) Log.debug("[Identity] _sendAlertsDefault: " + _sendAlertsDefault);
            if (Log.dbgon()) Log.debug("[Identity] _saveUserSettingsDefault: " + _saveUserSettingsDefault);
            if (Log.dbgon()) Log.debug("[Identity] _watchDefault: " + _watchDefault);
        } catch (SSOException se) {
            // Because these exceptions are caught, the realm can start without identity state;
            // role DNs and defaults then read as null.
            Log.info("[Identity] SSOException: " + se.getMessage());
        } catch (SMSException sme) {
            Log.info("[Identity] SMSException: " + sme.getMessage());
        } catch (AMException ae) {
            Log.info("[Identity] AMException: " + ae.getMessage());
        } catch (PolicyException pe) {
            Log.info("[Identity] PolicyException: " + pe.getMessage());
        }
    }

    /**
     * Returns the first version the service manager lists for the service. It falls back to
     * SERVICE_VERSION when the list is empty or any exception occurs, including a null list
     * failing at iterator(). With several versions, the pick follows the set's iteration order.
     */
    private String getServiceVersion (String serviceName) {
        try {
            ServiceManager sm =  new ServiceManager (_adminToken);
            Set versions = sm.getServiceVersions (serviceName);
            String version = SERVICE_VERSION;
            for (Iterator iter = versions.iterator();iter.hasNext();) {
                version = (String)iter.next();
                break;
            }
            return version;
        } catch (Exception e) {
            Log.debug("[Identity] getServiceVersion Exception: " + e.getMessage());
        }
        return SERVICE_VERSION;
    }

    /**
     * The body is empty, so the admin token and the cached entries remain after stop.
     */
    public void stop () { }

    /**
     * Returns a map from subjectType:subjectName to that subject's value set; for example, a
     * subject named Admins whose type name is Role gives the key Role:Admins. Any failure, such as
     * an unknown policy name, is logged at debug level and returns the entries gathered so far,
     * possibly none.
     */
    public Map getPolicyUsers (String policy) {
        Map policyUsers = new HashMap();
        try {
            ensureAdminConnection ();

            PolicyManager pm = new PolicyManager(_adminToken);
            SubjectTypeManager stm = pm.getSubjectTypeManager();
            Policy p = pm.getPolicy(policy);
            Set subjects = p.getSubjectNames();
            for (Iterator i = subjects.iterator(); i.hasNext(); ) {
                String subjectName = (String)i.next();
                Subject subject = p.getSubject(subjectName);
                String subjectType = stm.getSubjectTypeName(subject);
                if (Log.dbgon()) Log.debug( "getPolicyUsers - TypeName: " + subjectType );
                Set subjectValues = subject.getValues();
                if (Log.dbgon()) Log.debug( "getPolicyUsers: " + subjectValues );
                policyUsers.put (subjectType + ":" + subjectName,
                        subjectValues );
            }
        } catch (Exception e) {
            if (Log.dbgon()) Log.debug("getPolicyUsers exception: " + e.getMessage());
        }

        return policyUsers;
    }
    /**
     * Re-authenticates with the LDAP bind credentials and replaces both the token and the
     * connection only when the token manager reports the current token invalid. The lookup methods
     * call it first, so an expired admin session is renewed before use.
     */
    private void ensureAdminConnection ()  throws Exception {
        if (!SSOTokenManager.getInstance().isValidToken(_adminToken)) {
            String bindDN = this.ldap.getBindDN();
            _adminToken = Auth.getAdminSSOToken (bindDN, this.ldap.getBindPassword());
            _adminConnection = new AMStoreConnection (_adminToken);        
        }
    }

    /**
     * Returns the user DNs of the role, or null when roleDN is null or any lookup fails, so
     * callers must handle null.
     */
    public Set getRoleUsers (String roleDN) {
        Set    roleUsers = null;
        try {
            ensureAdminConnection ();
            if (roleDN != null) {
                AMRole role = _adminConnection.getRole (roleDN);
                roleUsers = role.getUserDNs();
                if (Log.dbgon()) Log.debug("[Identity] " + roleDN + " user DNs: " + roleUsers);
            }
        } catch (Exception e) {
            if (Log.dbgon()) Log.debug("[Identity] getRoleUsers exception: " + e.getMessage());
        }

        return roleUsers;
    }

    /**
     * Each pair exposes a role DN found at start-up and that role's members, read fresh through
     * getRoleUsers.
     */
    public String getIMAdminUserRoleDN() { return _IMAdminRoleDN; }
    public Set    getIMAdminUsers()      { return getRoleUsers (_IMAdminRoleDN); }

    public String getIMTopicsUserRoleDN() { return _IMTopicsRoleDN; }
    public Set    getIMTopicsUsers()      { return getRoleUsers (_IMTopicsRoleDN); }

    public String getIMRoomsUserRoleDN() { return _IMRoomsRoleDN; }
    public Set    getIMRoomsUsers()      { return getRoleUsers (_IMRoomsRoleDN); }

    public String getIMSendAlertsUserRoleDN() { return _IMSendAlertsRoleDN; }
    public Set    getIMSendAlertsUsers()      { return getRoleUsers (_IMSendAlertsRoleDN); }

    public String getIMWatchUserRoleDN() { return _IMWatchRoleDN; }
    public Set    getIMWatchUsers()      { return getRoleUsers (_IMWatchRoleDN); }

    public String getIMSaveUserSettingsUserRoleDN() { return _IMSaveUserSettingsRoleDN; }
    public Set    getIMSaveUserSettingsUsers()      { return getRoleUsers (_IMSaveUserSettingsRoleDN); }

    /**
     * Defaults read once by the constructor; they are not refreshed when the policy changes later.
     */
    public String getTopicsDefault( ) { return _topicsDefault; }
    public String getRoomsDefault( ) { return _roomsDefault; }
    public String getSendAlertsDefault( ) { return _sendAlertsDefault; }
    public String getWatchDefault( ) { return _watchDefault; }
    public String getSaveUserSettingsDefault( ) { return _saveUserSettingsDefault; }

    /**
     * Reads the uid attribute of the entry at userDN; any failure returns null.
     */
    public String getUid (String userDN)  {
        try {
            ensureAdminConnection ();
            AMUser u = _adminConnection.getUser (userDN);
            return u.getStringAttribute ("uid");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Looks the user up by the dn property of the LocalUser, so that property must be set, as the
     * createUser methods do. Failures return null.
     */
    public String getUserAttributeString (LocalUser user, String attr)  {
        try {
            ensureAdminConnection ();
            String userDN = user.getProperty("dn");
            AMUser u = _adminConnection.getUser (userDN);
            return u.getStringAttribute (attr);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same lookup as getUserAttributeString, but returns every value of the attribute as a set.
     */
    public Set getUserAttributeSet (LocalUser user, String attr)  {
        try {
            ensureAdminConnection ();
            String userDN = user.getProperty("dn");
            AMUser u = _adminConnection.getUser (userDN);
            return u.getAttribute (attr);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Role DNs of the principal's entry, found through its dn property; null on any failure.
     */
    public Set getUserRoles (CollaborationPrincipal user)  {
        try {
            ensureAdminConnection ();
            String userDN = user.getProperty("dn");
            AMUser u = _adminConnection.getUser (userDN);
            return u.getRoleDNs();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds a LocalUser from the multi-valued map produced by loadUserAttributes. The uid,
     * display name and mail each use their first value, and the uid has special characters quoted.
     * The display, mail and dn entries are set explicitly before the whole map is copied in.
     */
    private LocalUser createUser (Map attrs, String domain) {
        String uid = StringUtility.getFirstAttr(attrs.get(userUIDAttr));
        String display = StringUtility.getFirstAttr(attrs.get(userDisplayAttr));
        String mail = StringUtility.getFirstAttr(attrs.get(userMailAttr));

        LocalUser u = new LocalUser (StringUtility.quoteSpecialCharacters(uid), domain, display, mail);

        u.setAttribute (userDisplayAttr, attrs.get(userDisplayAttr));
        u.setAttribute (userMailAttr,    attrs.get(userMailAttr));
        u.setAttribute ("dn",             attrs.get("dn"));

        u.setAttributes (attrs);


        if (Log.dbgon()) Log.debug("Printing policy attributes");
        // After a debug line, passes the new user to IMPolicyManager.print.
        IMPolicyManager.print(u);

        return u;
    }

    /**
     * Reads the requested attributes and adds the entry's DN under the key dn, which createUser
     * and the attribute lookups rely on later.
     */
    private Map getBasicAttributes (AMUser user, Set attributeNames) throws AMException, SSOException {
        Map attrs  = user.getAttributes(attributeNames);
        attrs.put("dn",user.getDN());
        return attrs;
    }

    /**
     * Fills attributes in a fixed order, so later sources win on equal keys: basic attributes,
     * then service, dynamic, policy and legacy values, then roleDNs and changableAttrs. A failure
     * reading the basic attributes is logged, and loading continues.
     */
    protected void loadUserAttributes (SSOToken token, AMUser user, Map attributes, Set attributeNames) throws SSOException, AMException {
        try {
            Map basicAttrs = getBasicAttributes (user, attributeNames);
            if (Log.dbgon()) Log.debug("[Identity] getBasicAttributes for " + user.getDN());
            attributes.putAll (basicAttrs);
        } catch (Exception e) {
            Log.info("[Identity] Failed to get basic user attributes for " + user.getDN() +
                     " : " + e.toString());
        }

        loadUserAttrsFromIMPresenceService (token, user, attributes, attributeNames);
        // roleDNs is read outside any try, so a failure here reaches the caller as AMException or
        // SSOException, unlike the logged failures above.
        attributes.put ("roleDNs", user.getRoleDNs());

        // Adds a lower-cased copy of each user attribute name to the shared static set, so the set
        // holds both spellings of a name that has capitals. The set object itself, not a copy, is
        // stored under changableAttrs.
        Object[] lcAttrs = _userAttributeNames.toArray();
        for ( int i = 0; i < lcAttrs.length; i++ ) {
            String s = (String) lcAttrs[i];
            String lc = s.toLowerCase();
            _userAttributeNames.add( lc );
        }
        attributes.put( "changableAttrs", _userAttributeNames );
    }

    /**
     * Merges service, dynamic, policy and legacy values into attributes. Each read is wrapped
     * separately, so a failing source is logged and skipped while the others still load.
     */
    private void loadUserAttrsFromIMPresenceService (SSOToken token, AMUser user, Map attributes, Set attributeNames) throws SSOException, AMException {
        Map userService = null;
        try {
            userService = user.getAttributes(_userAttributeNames);
        } catch (Exception e) {
            Log.info("[Identity] Failed to get user attributes for " + user.getDN() +
                     ": " + e.toString());
        }

        Map dynamicService = null;
        try {
            dynamicService = user.getAttributes(_dynamicAttributeNames);
        } catch (Exception e) {
            Log.info("[Identity] Failed to get sunIM and sunPresence synamic attributes for " + user.getDN() +
                     " = " + e.toString());
        }

        // Keys listed in IM_AMATTRIBUTE_SET are stored lower-cased; for example, a roster
        // attribute spelled with capitals is stored in its all-lower-case form. All other keys
        // keep the store's case, and the values stay as sets.
        if (userService != null && !userService.isEmpty()) {
            if (Log.dbgon()) Log.debug("[Identity] " + userService.size() + " user attributes");
            for (Iterator i = userService.keySet().iterator(); i.hasNext(); ) {
                String attr = (String) i.next();
                String lattr = attr.toLowerCase ();
                Set vals = (Set) userService.get(attr);
                if (IM_AMATTRIBUTE_SET.contains(lattr)) {
                    attr = lattr;
                }
                if (Log.dbgon()) Log.debug("[Identity] user: " + attr + " = " + vals);
                attributes.put(attr, vals);
            }
        }

        // Dynamic values are applied after the user-service values, so for a name present in both,
        // the dynamic value wins.
        if (dynamicService != null && !dynamicService.isEmpty()) {
            if (Log.dbgon()) Log.debug("[Identity] " + dynamicService.size() + " dynamic attributes");
            for (Iterator i = dynamicService.keySet().iterator(); i.hasNext(); ) {
                String attr = (String) i.next();
                String lattr = attr.toLowerCase ();
                Set vals = (Set) dynamicService.get(attr);
                if (IM_AMATTRIBUTE_SET.contains(lattr)) {
                    attr = lattr;
                }
                if (Log.dbgon()) Log.debug("[Identity] dynamic: " + attr + " = " + vals);
                attributes.put(attr, vals);
            }
        }

        // Legacy values are read here but applied only at the end, after the policy decisions, so
        // they overwrite any policy value stored under the same key.
        Map oldIMService = null;
        if (_oldIMServiceAttributeNames != null) {
            try {
                oldIMService = user.getAttributes(_oldIMServiceAttributeNames);
            } catch (Exception e) {
                Log.info("[Identity] No OLD sunIMService dynamic attributes for " + user.getDN() +
                         " = " + e.toString());
            }
        }

        // Evaluates the IM policies with the user's own token on each protected resource returned
        // for the all-resources pattern, asking only for the IM policy action names. Each decision
        // is stored as its first value, a string unlike the sets above. When several resources
        // decide the same action, the last one iterated wins.
        try {
            PolicyEvaluator pe = new PolicyEvaluator(IM_SERVICE);
            Map envParams = new HashMap();

            Set prs = pe.getProtectedResourcesIgnoreConditions(token, "---ALL_RESOURCES---");

            if (prs != null && prs.size() >= 1) {
                Iterator iter = prs.iterator();
                while (iter.hasNext()) {
                    ProtectedResource pr = (ProtectedResource) iter.next();
                    String resourceName = pr.getResourceName();
                    if (Log.dbgon()) Log.debug("[Identity] resourceName: " + resourceName);

                    PolicyDecision policyDecision = pe.getPolicyDecision(token,
                            resourceName, _imPolicyAttributeNames, envParams);

                    Map actionDecisions = policyDecision.getActionDecisions();
                    if (actionDecisions != null && !actionDecisions.isEmpty()) {
                        for (Iterator i = actionDecisions.keySet().iterator(); i.hasNext(); ) {
                            ActionDecision val = (ActionDecision) actionDecisions.get(i.next());
                            if (Log.dbgon()) Log.debug("[Identity] " + val.getActionName() + " = " + val.getValues());
                            attributes.put(val.getActionName(), StringUtility.getFirstAttr(val.getValues()));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.info("[Identity] Failed to get "+IM_SERVICE+" policy result for " + user.getDN() +
                     " = " + e.toString());
        }
        
        // Same evaluation for the presence service with its own action names. It runs after the IM
        // evaluation, so an action name shared by both takes the presence value.
        try {
            PolicyEvaluator pe = new PolicyEvaluator(PRESENCE_SERVICE);
            Map envParams = new HashMap();

            Set prs = pe.getProtectedResourcesIgnoreConditions(token, "---ALL_RESOURCES---");

            if (prs != null && prs.size() >= 1) {
                Iterator iter = prs.iterator();
                while (iter.hasNext()) {
                    ProtectedResource pr = (ProtectedResource) iter.next();
                    String resourceName = pr.getResourceName();
                    if (Log.dbgon()) Log.debug("[Identity] resourceName: " + resourceName);

                    PolicyDecision policyDecision = pe.getPolicyDecision(token,
                            resourceName, _presencePolicyAttributeNames, envParams);

                    Map actionDecisions = policyDecision.getActionDecisions();
                    if (actionDecisions != null && !actionDecisions.isEmpty()) {
                        for (Iterator i = actionDecisions.keySet().iterator(); i.hasNext(); ) {
                            ActionDecision val = (ActionDecision) actionDecisions.get(i.next());
                            if (Log.dbgon()) Log.debug("[Identity] " + val.getActionName() + " = " + val.getValues());
                            attributes.put(val.getActionName(), StringUtility.getFirstAttr(val.getValues()));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.info("[Identity] Failed to get "+PRESENCE_SERVICE+" policy result for " + user.getDN() +
                     " = " + e.toString());
        }

        // Two legacy boolean flags are translated into allow or deny under newer action names; for
        // example, a file-transfer flag that StringUtility.getBoolean reads as true gives allow.
        // Every legacy attribute is also stored under its own name, as its first value.
        if (oldIMService != null && !oldIMService.isEmpty()) {
            for (Iterator i = oldIMService.keySet().iterator(); i.hasNext(); ) {
                String attr = (String) i.next();
                String val = StringUtility.getFirstAttr(oldIMService.get(attr));
                if (attr.equalsIgnoreCase ("sunimallowfiletransfer")) {
                    if (StringUtility.getBoolean(val)) {
                        attributes.put("sunIMAllowFileTransfer", "allow");
                    } else {
                        attributes.put("sunIMAllowFileTransfer", "deny");
                    }
                } else if (attr.equalsIgnoreCase ("sunimenablemoderator")) {
                    if (StringUtility.getBoolean(val)) {
                        attributes.put("sunIMAllowForumModerate", "allow");
                    } else {
                        attributes.put("sunIMAllowForumModerate", "deny");
                    }
                }
                attributes.put(attr, val);
            }
        }
    }

    /**
     * Resolves the caller's organization from its domain. A domain with no organization yields
     * null instead of a search elsewhere.
     */
    public CollaborationGroup getGroup(CollaborationPrincipal principal, String dn) throws RealmException {
        String orgDN = getSearchBase (principal);
        return orgDN!=null ? super.getGroup (orgDN, dn) : null;
    }

    /**
     * Same search-base rule as getGroup: an unresolved domain gives null.
     */
    public CollaborationPrincipal getPrincipal (CollaborationPrincipal principal, String uid) throws RealmException {
        String orgDN = getSearchBase (principal);
        return orgDN!=null ? super.getPrincipal (orgDN, uid) : null;
    }

    /**
     * The search base comes from the principal passed in, as for getGroup and getPrincipal.
     */
    public RealmSearchResults search(CollaborationPrincipal principal, String pattern, int attributeType, String filter) throws RealmException {
        // An unresolved search base returns null, not an empty result set.
        String orgDN = getSearchBase (principal);
        return orgDN!=null ? super.search (orgDN, pattern, attributeType, filter) : null;
    }

    /**
     * Returns null for a null or empty password before any lookup. Otherwise trySSO is tried first
     * and its exceptions are ignored; if it yields no user and SSO.getMode() is not -1, the direct
     * token login below runs.
     */
    public CollaborationPrincipal authenticate (String userDN, String password, String domainName)
    throws RealmException
    {
        if (password == null || password.equals("")) {
            return null;
        }

        if (Log.dbgon()) Log.debug("[Identity] Authenticating user " + userDN);
        LocalUser u = null;

        try {
            u = trySSO(userDN, password, domainName);
        }catch (Exception e) {
        }


        if (u == null && SSO.getMode() != -1) {
            SSOToken token   = null;
            boolean authSuccess = false;
            LocalUser retval = null;
            try {
                if (Log.dbgon()) Log.debug("[Identity] domain = " + domainName);
                // Maps the login domain to an organization DN through the cached lookup; an
                // unknown domain ends authentication with null.
                String orgDN = getSearchBase (domainName);
                if (orgDN == null) {
                    Log.debug("[Identity] domain="+domainName+" not found");
                    return null;
                } else {
                    if (Log.dbgon()) Log.debug("[Identity] domain="+domainName+" OrgDN="+orgDN);
                }

                userDN = StringUtility.getLocalPartFromAddress(userDN);
                // A null token is logged and returns null; no token is left to log out.
                token = Auth.getSSOToken (orgDN, userDN, password);

                if (token == null) {
                    Log.info("[Identity] Failed to create SSO token for " + userDN);
                    return null;
                } else {
                    // The entry is found from the token's principal name, not from the name the
                    // caller typed, using the current admin connection directly without the token
                    // check that other lookups run.
                    String userId    = token.getPrincipal().getName();
                    AMUser   user    = _adminConnection.getUser (userId);

                    // the user must belong to the requested organization or one below it
                    if (!user.getOrganizationDN().toLowerCase().endsWith(orgDN.toLowerCase()) ) {
                        // The test is a case-insensitive suffix match on DN strings; for example,
                        // a user in o=a,o=root passes when orgDN is o=root.
                        if (Log.dbgon()) Log.debug("[Identity] uid : "+userDN+" not found in requested org "+", but in another org : "+user.getOrganizationDN()+" which is not under this org : "+orgDN+" - ignoring user entry");
                        return null;
                    }

                    // When NMS.getPropStore() returns 1, the user must have both services assigned
                    // and must later pass checkRequiredClass; otherwise both checks are skipped.
                    if (NMS.getPropStore() == 1) {
                        if (! Auth.isServicesAssigned (user)) {
                            if (Log.dbgon()) Log.debug("[Identity] sunIM and sunPresence services not assigned to user: " + userDN);
                            return null;
                        }
                    }

                    HashMap map = new HashMap();
                    // userAttributeSet names the basic attributes; the same map then feeds
                    // createUser, with the login domain name.
                    loadUserAttributes (token, user, map, userAttributeSet);
                    retval = createUser (map, domainName);

                    // The user's token is kept on the principal under SINGLE_SIGNON_TOKEN, so it
                    // remains available after login.
                    HashSet set=new HashSet(1);
                    set.add(token);

                    retval.setAttributeValues("SINGLE_SIGNON_TOKEN",set);
                    if (NMS.getPropStore() == 1 &&
                        !checkRequiredClass (retval, userDN)) {
                        return null;
                    }
                }
            } catch (Exception e) {
                // On any failure, the token created above is logged out before null is returned;
                // authSuccess is still false at this point.
                Log.printStackTrace(e);
                if (!authSuccess && null != token) {
                   Auth.logoutToken (token);
                   token = null;
                }
                return null;
            }
            authSuccess = true;
            return retval;
        } else if (u == null) {
            return u;
        } else { // sso authenticated user
            // check for class
            if (NMS.getPropStore() == 1 &&
                !checkRequiredClass (u, userDN)) {
                // A user authenticated by trySSO goes through only the class check, and only when
                // NMS.getPropStore() returns 1.
                return null;
            }
        }
        return u;

    }

    public CollaborationPrincipal authenticate (String uid, String password)
    throws RealmException
    {
        // Uses the name returned by NMS.getName() as the domain.
        return authenticate(uid, password, NMS.getName());
    }

    public String getSearchBase(CollaborationPrincipal u) throws RealmException {
        // Returns the realm root when domains are ignored or no principal is given; otherwise
        // returns the search base of the principal's domain, which may be null.
        return !ignoreDomains() && u!=null ? getSearchBase(u.getDomainName()) : root;
    }

    /**
     * Static caches of CachedEntry values, keyed by organization DN and by lower-cased domain
     * name. Null results are cached as well, and all access is synchronized on the map itself.
     */
    private static final Map orgDN2Domains = new HashMap();
    private static final Map domain2DN = new HashMap();

    static {
        // figure out initial timeout for caches
        long purgeDelay = 180000l;
        ServerConfig sc = ServerConfig.getServerConfig();
        if (null != sc) {
            // The configured delay is in seconds and is converted to milliseconds; without a
            // server config, the default is 180000 ms.
            purgeDelay = sc.getIntegerValue("iim_server.identity.domains_purge_delay", 180)*1000l;
        }

        // schedule cleanup thread for domains
        TimerTask task = new CacheCleaner(purgeDelay);
        // A daemon timer, so it does not keep the JVM alive. The cleaner runs every half delay,
        // starting after half a delay. With the default 180 s it runs every 90 s, and an entry is
        // removed on the first run that finds it older than 180 s, so it lives between 180 and 270
        // s.
        Timer timer = new Timer(true);
        timer.schedule(task, purgeDelay/2, purgeDelay/2);
    }

    /**
     * Timer task that removes expired entries from both domain caches.
     */
    private static class CacheCleaner extends TimerTask {
        private long timeout;

        public CacheCleaner(long timeout) {
            this.timeout = timeout;
        }

        /**
         * Locks each map in turn, never both at once, so a lookup waits at most for one map's
         * sweep.
         */
        public void run() {
            // synchronize to avoid conflict with domain lookup
            synchronized(IdentityRealm.orgDN2Domains) {
                cleanMap(IdentityRealm.orgDN2Domains);
            }
            synchronized(IdentityRealm.domain2DN) {
                cleanMap(IdentityRealm.domain2DN);
            }
        }

        /**
         * Removes entries through the iterator, which allows deletion during iteration of a
         * HashMap; the caller holds the map's lock while this runs.
         */
        private void cleanMap(Map map) {
            Iterator iter = map.keySet().iterator();
            long currentTime = System.currentTimeMillis();
            while (iter.hasNext()) {
                Object key = iter.next();
                CachedEntry value = (CachedEntry) map.get(key);
                if (value.isExpired(currentTime, timeout)) {
                    Log.debug("Removing cached entry for : "+key+" -> "+value.getValue());
                    iter.remove();
                }
            }
        }
    }

    /**
     * Domain names are lower-cased first so cache keys ignore case. A cached entry, even one
     * holding null, is returned without contacting the store.
     */
    public String getSearchBase(String domainName) throws RealmException {
        domainName = null != domainName ? domainName.toLowerCase() : null;
        if (ignoreDomains()) {
            if (Log.dbgon()) Log.debug("[Identity] getSearchBase("+domainName+")="+root+" (ignore domain separation)");
            return root;
        } else {
            String retval = null;

            // check cache for entry
            synchronized(domain2DN) {
                CachedEntry entry = (CachedEntry) domain2DN.get(domainName);
                if (null != entry) {
                    if (Log.dbgon()) Log.debug("[Identity] getSearchBase("+domainName+")="+entry.getValue());
                    return entry.getValue();
                }
            }                

            try {
                if (_adminConnection != null) {
                    // Resolves the domain to an organization DN through the store connection; with
                    // no connection, the result stays null.
                    retval = _adminConnection.getOrganizationDN( domainName, null );

                    // check if organization is right
                    if(null != retval) {
                        // Round-trip check: the organization's own configured domain must equal
                        // the requested one. For example, a request for example.org that resolves
                        // to an organization whose domain attribute says example.com is logged and
                        // returns null.
                        String checkDomain = getDomainName(retval);
                        if(null == checkDomain || !checkDomain.equalsIgnoreCase(domainName)) {
                            Log.info(new StringBuffer().append("domain returned : ").append(domainName).append(" for searchbase ")
                                .append("being ignored since it is not the configured domain for : ").append(checkDomain).toString());
                            retval = null;
                        }
                    }
                }
            } catch (AMException ame) {
                if (Log.dbgon())
                    Log.debug(new StringBuffer().append("domain : ").append(domainName).append(" , ").append(ame).toString());
            } catch (SSOException ssoe) {
                if (Log.dbgon())
                    Log.debug(new StringBuffer().append("domain : ").append(domainName).append(" , ").append(ssoe).toString());
                // An SSO failure becomes a RealmException, while an AM failure only leaves the
                // result null.
                throw new RealmException(ssoe.toString());
            } finally {
                // always cache results
                synchronized(domain2DN) {
                    // The finally block caches retval on every path, including the rethrown SSO
                    // failure, so a failed or missing domain is remembered as null until the
                    // cleaner purges it.
                    domain2DN.put(domainName, new CachedEntry(retval));
                }
            }

            if (Log.dbgon()) Log.debug("[Identity] getSearchBase("+domainName+")="+retval);
            return retval;
        }
    }

    /**
     * Cache value together with its creation time. A null payload records a negative lookup and
     * still counts as a cache hit.
     */
    private class CachedEntry {
        private String payload;
        private long timestamp;

        public CachedEntry(String payload) {
            this.payload = payload;
            this.timestamp = System.currentTimeMillis();
        }

        /**
         * True when more than timeout ms have passed; for example, an entry made at 1000 with a
         * timeout of 180000 expires only once currentTime exceeds 181000.
         */
        public boolean isExpired(long currentTime, long timeout) {
            return (timestamp + timeout) < currentTime;
        }

        public String getValue() {
            return payload;
        }
    }

    /**
       Returns the domain name configured for the organization at
       searchBase, read from the organization's domain attribute.
       If the organization has no domain name, the default domain
       is returned and a warning is logged. Results are cached.
       @param searchBase The organization DN.
       @return Domain name of the organization, or null if there is
               no admin connection. The call can also throw
               RealmException in case there is failure of any kind.
    */
    public String getDomainName(String searchBase) throws RealmException {
        if (ignoreDomains()) {
            // When domains are ignored, every organization maps to NMS.getName() and the cache is
            // not used.
            return NMS.getName();
        }
        // Make sure domain name exists
        String domainName = null;

        // check cache for entry
        synchronized(orgDN2Domains) {
            CachedEntry entry = (CachedEntry) orgDN2Domains.get(searchBase);
            // A cache hit is returned at once, including a cached null.
            if (null != entry) return entry.getValue();
        }

        try {
            if (_adminConnection != null) {
                AMOrganization amOrg = _adminConnection.getOrganization( searchBase );
                // Reads the configured domain attribute and lower-cases it, so it can match the
                // lower-cased keys of domain2DN.
                domainName = amOrg.getStringAttribute(userDomainAttr);

                // lower case normalization
                domainName = null != domainName ? domainName.toLowerCase() : null;

                // An organization with no domain falls back to NMS.getName(). The warning is
                // printed to standard output and logged on each uncached lookup.
                if (domainName == null || domainName.equals("")) {
                    domainName = NMS.getName();

                    String errMsg = "Attention! The organization "+searchBase+" is not associated with any domain name. This will cause security issues in multi-domain deployments. Please set a domain name for this organization, using the Identity Server Administration Console.";
                    System.out.println("WARNING: "+errMsg);
                    Log.warning(errMsg);
                }
            }
        } catch (SSOException ssoe) {
            if (Log.dbgon())
                Log.debug("searchbase : "+searchBase+" , "+ssoe);
            throw new RealmException(ssoe.toString());
        } catch (AMException ame) {
            if (Log.dbgon())
                Log.debug("searchbase : "+searchBase+" , "+ame);
            throw new RealmException(ame.toString());
        } finally {
            synchronized(orgDN2Domains) {
                // Cached on every path. When an exception is rethrown, domainName is still null,
                // so null is cached until the cleaner purges it.
                orgDN2Domains.put(searchBase, new CachedEntry(domainName));
            }
        }

        if (Log.dbgon()) Log.debug("[Identity] getDomainName("+searchBase+")="+domainName);
        return domainName;
    }

    public CollaborationPrincipal createUser( String userName, String password,
    Map attributes)
    throws RealmException
    {
        // Registers the user in the configured registration domain.
        return createUser(userName, password, attributes, _regisDomain);
    }

    public CollaborationPrincipal createUser( String userName, String password,
    Map attributes, String domain)
    throws RealmException
    {
        // dont allow domain != regisDomain
        if(!_regisDomain.equals(domain)) {
            // Only the registration domain is accepted; any other domain, including null, gets a
            // RealmException.
            throw new RealmException("Registeration not supported for : "+domain);
        }

        Map userAttributeMap = new HashMap();
        NamingEnumeration e1 = null;
        NamingEnumeration e2 = null;
        String id;
        Attribute attrs;
        String attr;
        Iterator iter;
        String key;
        // Caller attributes go in first. Each value must be a String, since it is cast before
        // storing.
        iter = attributes.keySet().iterator();
        while (iter.hasNext()) {
            key = (String) iter.next();
            storeUserAttributes (key, (String) attributes.get(key), userAttributeMap);
        }

        try {
            // Next, the configured registration attributes are added value by value, so a name
            // given by both the caller and the configuration ends up with both values in one set.
            // A failure here is ignored, and creation continues with what was gathered.
            e2 = _regisAttributes.getIDs();
            while (e2 != null && e2.hasMore()) {
                id = (String)e2.next();
                attrs = _regisAttributes.get(id);
                e1 = attrs.getAll();
                while(e1 != null && e1.hasMore()) {
                    attr = (String)e1.next();
                    storeUserAttributes (id, attr, userAttributeMap);
                }
            }
        } catch (Exception e) {
            // continue
        } finally {
            if (e1 != null) {
                try {
                    e1.close();
                } catch (Exception ee) {
                // continue
                }
            }
            if (e2 != null) {
                try {
                    e2.close();
                } catch (Exception ee) {
                // continue
                }
            }
        }
        // uid and password are added last, joining any values already held under those names.
        storeUserAttributes (userUIDAttr, userName, userAttributeMap);
        storeUserAttributes (userPasswordAttr, password, userAttributeMap);

        Map userMap = new HashMap();
        // The creation call takes a map from the user name to that user's attribute map.
        userMap.put(userName, userAttributeMap);
        if (Log.dbgon()) Log.debug("REGIS_BASE "+_regisBase.toString());

        try {
            // Creates the entry in the people container at _regisBase and assigns the IM and
            // presence services in the same call.
            AMPeopleContainer ampc = this._adminConnection.getPeopleContainer(_regisBase.toString());
            Set services = new HashSet();
            services.add(IM_SERVICE);
            services.add(PRESENCE_SERVICE);
            Set amUsers = ampc.createUsers (userMap, services);

            String dn = null;
            // dn stays null if no user object is returned.
            if (amUsers.size() >= 1) {
                AMUser amUser = (AMUser) amUsers.iterator().next();
                dn = amUser.getDN();
            }
            // The caller's attribute map is modified: dn and uid are put into it before it becomes
            // the new user's attributes.
            attributes.put ("dn", dn);
            attributes.put(userUIDAttr, userName);

            // Builds the returned principal from the caller's single-valued map, with userName as
            // the default uid.
            return createUser (attributes, userName, _regisDomain);
        } catch (SSOException ssoe) {
            Log.printStackTrace(ssoe);
            throw new RealmException(ssoe.getMessage());
        } catch (AMException ame) {
            Log.printStackTrace(ame);
            throw new RealmException(ame.getMessage());
        } catch (NamingException ne) {
            Log.printStackTrace(ne);
            throw new RealmException(ne.getMessage());
        }
    }

    public void removeUser(String userName) throws RealmException {
        removeUser(userName, NMS.getName());
    }

    /**
     * Finds the user through RealmManager, then deletes the store entry. An unknown user is logged
     * and the call returns normally; store failures become RealmException.
     */
    public void removeUser(String userName, String domain) throws RealmException {
        LocalUser user = RealmManager.getUser(userName, domain);
        AMUser amUser = null;
        try {
            if (user != null) {
                amUser = _adminConnection.getUser(user.getDistinguishedName());
            } else {
                Log.info("User " + userName + " not found");
                return;
            }
            if (amUser != null) {
                amUser.delete( false );
            } else {
                Log.info("AMUser " + userName + " not found");
                return;
            }
        } catch (SSOException ssoe) {
            Log.printStackTrace(ssoe);
            throw new RealmException(ssoe.getMessage());
        } catch (Exception ex) {
            Log.printStackTrace(ex);
            throw new RealmException(ex.getMessage());
        }
    }

    public boolean changeUserPassword(String userName, String password) throws RealmException {
        return changeUserPassword(userName, password, NMS.getName());
    }

    /**
     * Returns false only when an exception occurs; an unknown user is logged and still returns
     * true.
     */
    public boolean changeUserPassword(String userName, String password, String domain) throws RealmException {
        HashMap modifyMap = new HashMap();
        storeUserAttributes (userPasswordAttr, password, modifyMap);
        try {
            LocalUser user = RealmManager.getUser(userName, domain);
            AMUser amUser = null;
            if (user != null) {
                amUser = _adminConnection.getUser(user.getDistinguishedName());
            } else {
                Log.info("User " + userName + " not found");
            }
            if (amUser != null) {
                // The new value is written with store() after setAttributes.
                amUser.setAttributes(modifyMap);
                amUser.store();
            } else {
                Log.info("AMUser " + userName + " not found");
            }
        } catch (Exception ex) {
            Log.printStackTrace(ex);
            return false;
        }
        return true;
    }

    /**
     * Adds value to the set held for the attribute, creating the set on first use. For example,
     * two calls for mail with a and b give {a, b}, and repeating a value leaves a single copy.
     */
    private void storeUserAttributes (String attribute, String value, Map userMap) {
        Set userSet = (Set) userMap.get(attribute);
        if (userSet == null) {
            userSet = new HashSet();
            userSet.add(value);
            userMap.put (attribute, userSet);
        } else {
            userSet.add(value);
            userMap.put (attribute, userSet);
        }
    }

    /**
     * Created on the first call and then reused by every instance, since the field is static.
     */
    public PolicyProvider getPolicyProvider() {
        if(_policyProvider == null) {
            _policyProvider = new IMPolicy(true);
        }
        return _policyProvider;
    }


    /**
     * Builds a principal from a single-valued map. The map's uid wins over defaultUid, mail is
     * trimmed, and values are cast to String, so a set value here fails. Returns null when no uid
     * is found.
     */
    private LocalUser createUser (Map attrs, String defaultUid, String domain) throws NamingException {
        String uid  = defaultUid;
        String attr = (String)attrs.get (userUIDAttr);
        if (attr != null) {
            uid = attr;
        }
        if (uid == null) {
            Log.error("[Identity] Cannot find a UID attribute for user " + uid);
            return null;
        }

        String displayName = null;
        attr = (String)attrs.get (userDisplayAttr);
        if (attr != null) {
            displayName = attr;
        }

        String mail = null;
        attr = (String)attrs.get (userMailAttr);
        if (attr != null) {
            mail = attr.trim ();
        }
        LocalUser u = new LocalUser(StringUtility.quoteSpecialCharacters(uid), domain, displayName, mail);
        u.setAttributes(attrs);
        return u;
    }

    /**
     * Check to see if we hosts all domains or by domains
     * @return true if we hosts all domains or single domain; false if we hosts by domains
     */
    public boolean ignoreDomains() {
        // Read from the superclass field; it decides whether domain lookups are bypassed
        // throughout this class.
        return _ignoreDomains;
    }

    /**
     * Make sure the registeration base exist
     * @return true if the base exist, false if not
     */
    protected boolean regisBaseValid()
    {
        // Reads the base entry through a pooled context. The finally block returns the context to
        // the pool whether or not the read succeeded.
        DirContext dc = null;
        try {
            dc = ldap.getContext();
            dc.getAttributes(_regisBase);
        }catch (Exception e) {
            // user tree doesnt exist
            Log.error("[Identity] cannot initialize registration - registration base (iim_ldap.register.basedn: "+_regisBase+") does not exist as a node in LDAP");
            return false;
        }
        finally {
            if (dc != null) {
                ldap.recycleContext( dc );
            }
        }
        return true;
    }

    /**
     * Returns true if the domain is hosted by us, false if not
     */
    public boolean isDomainHosted(String domain) {
        // When domains are ignored, only the name from NMS.getName() counts, compared without
        // regard to case. Otherwise a domain is hosted when it resolves to a search base, and a
        // lookup failure counts as not hosted.
        if(null == domain) return false;
        if(ignoreDomains()) {
            return domain.equalsIgnoreCase(NMS.getName());
        } else {
            try {
                return null != getSearchBase(domain);
            }catch (RealmException rEx) {
                return false;
            }
        }
    }

    /**
     * Returns a list of all virtual domains configured under the realm
     * for a multi-domain installation. For identity realm, this
     * method returns results based on what root the realm uses.
     * If ignoreDomains() returns true, then results are not based
     * on the searchbase passed; instead, the default domain is
     * returned as a single item array result.
     * @param searchbase The searchbase.
     * @return Names of the domains under the search base.
    */
    public String[] listDomains(String searchbase) throws RealmException {
        // only apply if searchbase is same as root of the realm
        if(ignoreDomains()) {
            return new String[] { NMS.getName() };
        } else if(null != searchbase && searchbase.equals(root)) {
            return new String[] { getDomainName(searchbase) };
        } else {
            return null;
        }
    }

    /**
     * SASL mechanism name appended to the list when RealmManager reports it enabled.
     */
    public static final String SUN_IDENTITY_SSO_SASL_MECHANISM = "SUN-IDENTITY-SSO-TOKEN";
    /**
     * When true, both SASL methods defer to the superclass.
     */
    private static boolean debugIgnoreSSOMechanism=false;
    private boolean identitySSOEnabled=false;
    private final Object mechLock = new Object();
    private String[] mechanisms=null;

    /**
     * The list is built once under mechLock and cached, so the secureStream value of the first
     * call fixes the result for every later call. Enabling appends the SSO mechanism; for example,
     * a base list of two names becomes three with it last, and identitySSOEnabled is set.
     */
    public String[] getSupportedMechanisms(boolean secureStream) {
        if(debugIgnoreSSOMechanism) {
            return super.getSupportedMechanisms(secureStream);
        }else {
            synchronized(mechLock) {
                if(null == mechanisms) {
                    mechanisms = super.getSupportedMechanisms(secureStream);
                    //determine whether this is enabled
                    if(RealmManager.isSASLMechanismEnabled(SUN_IDENTITY_SSO_SASL_MECHANISM)) {
                        String tmp[] = new String[mechanisms.length+1];
                        System.arraycopy(mechanisms,0,tmp,0,mechanisms.length);
                        tmp[mechanisms.length]=SUN_IDENTITY_SSO_SASL_MECHANISM;
                        mechanisms=tmp;
                        identitySSOEnabled=true;
                    }
                }
                return mechanisms;
            }
        }
    }

    /**
     * Depends on getSupportedMechanisms having run, because identitySSOEnabled becomes true only
     * there; before that, the SSO mechanism gets null. Each request gets a new provider instance.
     */
    public SASLServerProvider getSASLProvider(String mechanism) {
        if(!debugIgnoreSSOMechanism && null != mechanism && mechanism.equals(SUN_IDENTITY_SSO_SASL_MECHANISM)) {
            return (identitySSOEnabled) ? new IdentitySSOSASLProvider():null;
        } else {
            return super.getSASLProvider(mechanism);
        }
    }

    /**
     * Provider created on the first doSSOAuth and reused afterwards; providerLock guards its
     * creation.
     */
    private DSAMESSOProvider provider;
    private Object providerLock = new Object();

    /**
     * Verifies the name and password through SSO.verify, which fills the attributes map. Returns
     * null on a failed check or on any exception.
     */
    public LocalUser doSSOAuth (String userName, String password, String domain) {
        try {
            HashMap attributes = new HashMap();
            // lazily create the DSAMESSOProvider
            synchronized(providerLock) {
                if(null == provider ) {
                    provider = new DSAMESSOProvider();
                }
            }
            // verify request
            if(!SSO.verify(userName, password, attributes, userAttributeSet, provider)) {
                return null;
            }

            // Display and mail values may come back as a set or as a string, and a set contributes
            // its first element. The assert runs only when assertions are enabled.
            Object uda = attributes.get(userDisplayAttr);
            assert (uda instanceof Set);
            String str_uda;
            if(uda instanceof Set) {
                str_uda = StringUtility.getFirstAttr(uda);
            }else {
                str_uda = (String) uda;
            }

            Object uma = attributes.get(userMailAttr);
            String str_uma;
            if(uma instanceof Set) {
                str_uma = StringUtility.getFirstAttr(uma);
            }else {
                str_uma = (String) uma;
            }

            // Unlike the createUser methods, this uses the user name as given, without quoting
            // special characters.
            LocalUser u = new LocalUser(userName, domain, str_uda, str_uma);
            u.setAttributes(attributes);

            return u;
        } catch (Exception e) {
            if (Log.dbgon()) Log.debug("[IdentityRealm] doSSOAuth - " + userName + " , " + e);
        }
        return null;
    }
}
