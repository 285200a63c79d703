package com.sun.im.identity.util;

import com.meltatra.am.sdk.AMStoreConnection;
import com.meltatra.am.sdk.AMUser;
import com.meltatra.im.server.LDAPPool;
import com.meltatra.im.server.Log;
import com.meltatra.im.server.ServerConfig;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;
import com.sun.identity.authentication.internal.AuthPrincipal;

import java.util.Iterator;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.netbeans.lib.collab.util.StringUtility;

/**
 * The server's helper over the identity service: logins of the administrator and of users, the
 * organization of a session and the services assigned to a user. The administrator is the
 * directory's bind DN.
 */
public class Auth {

    private static final String LOGIN_FILTER = "iim_ldap.loginfilter";
    /**
     * The search fills in {0} with the uid, passed as a filter argument, which the directory API
     * escapes.
     */
    private static final String LOGIN_FILTER_DEF = "(&(objectclass=inetorgperson)(uid={0}))";

    private Auth() {
    }

    public static String getAdminDN() {
        // The administrator is the account the default pool binds with.
        return LDAPPool.getDefault().getBindDN();
    }

    public static String getAdminPassword() {
        return LDAPPool.getDefault().getBindPassword();
    }

    /**
     * Logs the administrator in.
     */
    public static SSOToken getAdminSSOToken(String bindDN, String password) throws Exception {
        return SSOTokenManager.getInstance().createSSOToken(new AuthPrincipal(bindDN), password);
    }

    /**
     * Logs a user of an organization in: the uid is looked up below the organization with the
     * server's login filter, and the entry found logs in with the password.
     * @return the user's session, or null when the user is not found or the login is refused
     */
    public static SSOToken getSSOToken(String orgDN, String uid, String password) throws Exception {
        String filter = ServerConfig.getServerConfig().getSetting(LOGIN_FILTER, LOGIN_FILTER_DEF);
        SearchControls sc = new SearchControls();
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        // An empty attribute list returns no attributes, since only the entry's DN is needed.
        sc.setReturningAttributes(new String[0]);
        String userDN = null;
        LDAPPool pool = LDAPPool.getDefault();
        DirContext dc = pool.getContext();
        try {
            NamingEnumeration ne = dc.search(orgDN, filter,
                    new Object[] { StringUtility.unquoteSpecialCharacters(uid) }, sc);
            // Only the first match is used. A uid that matches several entries logs in as
            // whichever entry the directory returns first.
            if (ne.hasMore()) {
                // getNameInNamespace gives the full DN, not the name relative to orgDN.
                userDN = ((SearchResult) ne.next()).getNameInNamespace();
            }
            ne.close();
        } finally {
            // The context goes back to the pool even when the search throws.
            pool.recycleContext(dc);
        }
        if (userDN == null) {
            return null;
        }
        try {
            return SSOTokenManager.getInstance().createSSOToken(new AuthPrincipal(userDN), password);
        } catch (Exception e) {
            if (Log.dbgon()) Log.debug("[Auth] login refused for " + userDN + ": " + e);
            return null;
        }
    }

    /**
     * @return true when both the IM and the presence services are assigned to the user, that is
     * the entry has both object classes
     */
    public static boolean isServicesAssigned(AMUser user) throws Exception {
        Set classes = user.getAttribute("objectclass");
        boolean im = false;
        boolean presence = false;
        if (classes != null) {
            for (Iterator i = classes.iterator(); i.hasNext(); ) {
                String oc = (String) i.next();
                // Object class names are compared without regard to case, so sunIMUser matches
                // too.
                im |= "sunimuser".equalsIgnoreCase(oc);
                presence |= "sunpresenceuser".equalsIgnoreCase(oc);
            }
        }
        return im && presence;
    }

    /**
     * Ends a session; failures are only logged.
     */
    public static void logoutToken(SSOToken token) {
        try {
            SSOTokenManager.getInstance().destroyToken(token);
        } catch (Exception e) {
            Log.warning("[Auth] logout failed: " + e);
        }
    }

    /**
     * @return the DN of the organization of the user who owns the session
     */
    public static String getOrganizationDN(String tokenId) throws Exception {
        SSOToken token = SSOTokenManager.getInstance().createSSOToken(tokenId);
        AMUser user = new AMStoreConnection(token).getUser(token.getPrincipal().getName());
        return user.getOrganizationDN();
    }
}
