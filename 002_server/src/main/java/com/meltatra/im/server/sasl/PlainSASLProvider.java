/*
 * Checks a SASL PLAIN request whose bytes are split on zero bytes into an optional authzid, a user
 * name and a password, with RealmManager.onlyAuth verifying the name and password. process runs
 * handleAuthRequest and answers 4 on success, 3 on failure and 5 for an unusable request. On
 * success getProperties returns the principal, plus a session handle when the principal carries
 * exactly one SSOToken. The property map is created along with the object, so init only supplies
 * the domain.
 */
package com.meltatra.im.server.sasl;

import com.meltatra.im.server.IdentitySessionValidator;
import com.meltatra.im.server.Log;
import com.meltatra.im.server.RealmManager;
import com.meltatra.sso.SSOToken;
import com.sun.im.provider.SASLServerProvider;
import com.sun.im.service.AuthenticationException;
import com.sun.im.service.CollaborationPrincipal;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.netbeans.lib.collab.SASLData;
import org.netbeans.lib.collab.SASLProviderException;

/**
 * Sasl provider for server(s). 
 */
public class PlainSASLProvider implements SASLServerProvider {
    private CollaborationPrincipal user = null;

    private String domain = null;

    private Map authProperties = new HashMap(2);

    public PlainSASLProvider() {
    }

    public void init(Map properties) throws SASLProviderException {
        // There is no fallback here, so domain stays null when the properties lack it.
        domain = (String) properties.get("domain");
    }

    public void handleAuthRequest(byte[] pktData) {
        String authzid = "";
        if (Log.dbgon()) {
            Log.debug("[Sasl] PLAIN mechanism requested");
        }
        // An empty array would make pktData[0] below throw, so it is rejected first.
        if (pktData.length == 0) {
            if (Log.dbgon()) {
                Log.debug("[Sasl] malformed auth data");
            }
            setUser(null);
            return;
        }
        int dataMark = 0;
        // With no authzid the data starts with a zero byte, and the user name begins at index 1.
        int startUname = dataMark + 1;
        if (pktData[dataMark] != 0x00) {
            do {
                dataMark++;
            } while (dataMark < pktData.length && pktData[dataMark] != 0x00);
            if (dataMark >= pktData.length) {
                if (Log.dbgon()) {
                    Log.debug("[Sasl] malformed auth data");
                }
                setUser(null);
                return;
            }

            // authzid is everything before the first 0 byte, uname starts after it
            startUname = dataMark + 1;

            try {
                // authzid is only logged; authentication uses the name and password alone.
                authzid = new String(pktData, 0, dataMark, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if(Log.dbgon())
                Log.debug("[Sasl] authzid = "+authzid);
        }

        // Scan from the current separator to the next zero byte, which ends the name. For
        // "a",0,"bob",0,"pw" the first separator is at 1 and the name runs from 2 up to the
        // separator at 5, giving "bob", with the password "pw" from 6. The bytes 0,"bob",0,"pw"
        // give the same name and password.
        do {
            dataMark++;
        } while (dataMark < pktData.length && pktData[dataMark] != 0x00);
        // A missing second separator leaves no password field, so the request fails.
        if (dataMark >= pktData.length) {
            if (Log.dbgon()) {
                Log.debug("[Sasl] malformed auth data");
            }
            setUser(null);
            return;
        }

        String uname = "";
        try {
            uname = new String(pktData, startUname, dataMark - startUname, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // password field gets everything after the second 0 byte
        String password = "";
        dataMark++;
        try {
            // The password runs to the end of the array with no trailing zero removed, and it may
            // be empty.
            password = new String(pktData, dataMark, pktData.length - dataMark, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        CollaborationPrincipal principal = null;
        try {
            principal = RealmManager.onlyAuth(uname, password, domain);
        } catch (Exception e) {
            // Any exception from the realm is treated as a failed login.
            if (Log.dbgon()) {
                Log.debug("[Sasl] authentication failed");
            }
            principal = null;
            Log.printStackTrace(e);
        }
        setUser(principal);

        if (null != principal) {
            // set our session handle if a session exists..
            Set set = principal.getAttributeValues("SINGLE_SIGNON_TOKEN");
            // A session handle is only attached when the attribute holds exactly one value and
            // that value is an SSOToken.
            if (null != set && 1 == set.size()) {
                Object obj = set.iterator().next();
                if (obj instanceof SSOToken) {
                    authProperties.put("session_handle",
                            new IdentitySessionValidator((SSOToken) obj, principal.getUID(),
                                    true));
                }
            }
            // remove the SSO token from the map - so that the authorized user
            // does not carry it in future.
            principal.setAttributeValues("SINGLE_SIGNON_TOKEN", new HashSet(1));
        }
    }

    protected void setUser(CollaborationPrincipal user) {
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
    }

    public void process(SASLData data) throws SASLProviderException {
        // Anything other than request data with status 0 is answered with status 5 and no data.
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
