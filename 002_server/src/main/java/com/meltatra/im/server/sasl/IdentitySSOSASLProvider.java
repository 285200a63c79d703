/*
 * Authenticates a SASL request made of a user name, a zero byte and a single sign-on token string.
 * process passes the request bytes to handleAuthRequest, which splits them, has the identity realm
 * check the pair and stores the result through setUser. process then answers 4 on success and 3 on
 * failure. getProperties exposes the principal and, on success, a session handle. init must run
 * before any request, since it creates the map that setUser writes into.
 */
package com.meltatra.im.server.sasl;

import com.meltatra.im.server.BaseUser;
import com.meltatra.im.server.DSAMESSOProvider;
import com.meltatra.im.server.IdentityRealm;
import com.meltatra.im.server.IdentitySessionValidator;
import com.meltatra.im.server.Log;
import com.meltatra.im.server.NMS;
import com.meltatra.im.server.RealmManager;
import com.meltatra.sso.SSOToken;
import com.sun.im.provider.Realm;
import com.sun.im.provider.SASLServerProvider;
import com.sun.im.service.AuthenticationException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.netbeans.lib.collab.SASLData;
import org.netbeans.lib.collab.SASLProviderException;

public class IdentitySSOSASLProvider implements SASLServerProvider {
    private BaseUser user = null;

    private String domain = null;

    private String token = null;

    private Map authProperties = null;

    public IdentitySSOSASLProvider() {
        // Only an IdentityRealm is accepted, because handleAuthRequest casts the realm to that
        // type; any other realm makes construction throw IllegalStateException.
        Realm realm = RealmManager.getRealm();
        if (!(realm instanceof IdentityRealm)) {
            throw new IllegalStateException(
                    "IdentitySSOSASLProvider is to be invoked only if " + "Identity Realm is active");
        }
    }

    public void init(Map properties) throws SASLProviderException {
        authProperties = new HashMap(2);
        domain = (String) properties.get("domain");
        if (null == domain) {
            domain = NMS.getName();
        }
    }

    public void handleAuthRequest(byte[] pktData) {
        if (Log.dbgon()) {
            Log.debug("[Sasl] SSO mechanism requested");
        }
        int dataMark = 0;
        // The do-while steps to index 1 before testing, so the name always has at least one byte,
        // and an empty array fails the check below.
        do {
            dataMark++;
        } while (dataMark < pktData.length && pktData[dataMark] != 0x00);
        // Without a zero byte there is no token, so the request fails with a null user.
        if (dataMark >= pktData.length) {
            if (Log.dbgon()) {
                Log.debug("[Sasl] malformed auth data");
            }
            setUser(null);
            return;
        }

        String uname = "";
        try {
            uname = new String(pktData, 0, dataMark, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Token starts after the first 0x00 byte and runs to the end,
        // dropping a trailing 0x00 byte if present.
        String token = "";
        // Skip the separator. For "bob",0,"tok",0 (length 8) the name ends at 3 and the token
        // starts at 4 with length 8 - 4 - 1 = 3, giving "tok". For "bob",0 alone, Math.max turns
        // -1 into an empty token.
        dataMark++;
        try {
            token = new String(pktData, dataMark, Math.max(0, pktData.length - dataMark
                    - ((pktData[pktData.length - 1] == 0x00) ? 1 : 0)), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        IdentityRealm realm = (IdentityRealm) RealmManager.getRealm();
        // The realm is only consulted when the token string yields an SSOToken; otherwise authUser
        // stays null and the request fails.
        SSOToken ssoToken = DSAMESSOProvider.createSSOToken(token);
        BaseUser authUser = null;
        try {
            if (null != ssoToken) {
                // Try short-circuit authentication with the given token, if
                // available as a valid token
                authUser = realm.doSSOAuth(uname, token, domain);
            }
        } catch (Exception e) {
            // Any exception from the realm counts as a failed login instead of reaching the
            // caller.
            if (Log.dbgon()) {
                Log.debug("[Sasl] authentication failed");
            }
            authUser = null;
            Log.printStackTrace(e);
        }
        setUser(authUser);
        if (null != authUser) {
            authProperties.put("session_handle", new IdentitySessionValidator(
                    ssoToken, user.getUID(), false));
        }
    }

    protected void setUser(BaseUser user) {
        this.user = user;
        // principal is a CollaborationPrincipal
        authProperties.put("principal", user);
    }

    public Map getProperties() throws AuthenticationException {
        if (null == user) {
            throw new AuthenticationException("auth failed ");
        }
        return authProperties;
    }

    public void close() {
        // After close the map is null, so the provider cannot take another request, and
        // getProperties returns null for a logged-in user.
        authProperties = null;
    }

    public void process(SASLData data) throws SASLProviderException {

        // Only request data with request status 0 is authenticated; anything else gets status 5
        // and no data.
        if (null != data.getRequestData() && 0 == data.getRequestStatus()) {
            // handle auth request
            handleAuthRequest(data.getRequestData());
            data.setResponseData(null);
            data.setResponseStatus(null != user ? 4 : 3);
            return;

        } else {
            // failed case
            data.setResponseStatus(5);
            data.setResponseData(null);
        }
    }
}
