/*
 * Stand-in for the identity server's single sign-on API (the identity server is an outside product;
 * this is not its code). Tokens live in this process only. A login checks the password against the
 * userPassword of a "dn" entry of the identity store (com.meltatra.am.sdk.IdentityStore). A token
 * ends after com.meltatra.am.session.maxIdleTime minutes without refresh (default 30), after
 * com.meltatra.am.session.maxSessionTime minutes (default 120), or when destroyed.
 */
package com.meltatra.sso;

import com.meltatra.am.sdk.IdentityStore;
import com.meltatra.am.util.SystemProperties;
import com.sun.identity.authentication.internal.AuthPrincipal;

import java.math.BigInteger;
import java.security.Principal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SSOTokenManager {

    private static final SSOTokenManager instance = new SSOTokenManager();
    private final Map<String, SSOToken> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static SSOTokenManager getInstance() {
        return instance;
    }

    /**
     * Logs a user in. The principal names the user's entry by its DN, or by its uid.
     */
    public SSOToken createSSOToken(Principal user, String password) throws SSOException {
        String name = user.getName();
        List<String> dns = new ArrayList<>();
        if (name.indexOf('=') > 0) {
            dns.add(name);
        } else {
            for (String dn : IdentityStore.names("dn")) {
                if (IdentityStore.values("dn", dn, "uid").stream().anyMatch(name::equalsIgnoreCase)) {
                    dns.add(dn);
                }
            }
        }
        for (String dn : dns) {
            Set<String> pw = IdentityStore.values("dn", dn, "userPassword");
            if (pw != null && password != null && pw.contains(password)) {
                SSOToken t = new SSOToken(new BigInteger(128, random).toString(36),
                    new AuthPrincipal(IdentityStore.getName("dn", dn)));
                synchronized (tokens) {
                    tokens.put(t.getTokenID().toString(), t);
                }
                return t;
            }
        }
        throw new SSOException("login failed for " + name);
    }

    /**
     * Returns the token with this id.
     */
    public SSOToken createSSOToken(String tokenId) throws SSOException {
        SSOToken t;
        synchronized (tokens) {
            t = tokens.get(tokenId);
        }
        if (t == null || !isValidToken(t)) {
            throw new SSOException("invalid token " + tokenId);
        }
        return t;
    }

    /**
     * True while the token has neither timed out nor been destroyed; a token found timed out ends
     * here and its listeners are told.
     */
    public boolean isValidToken(SSOToken token) {
        if (token == null) {
            return false;
        }
        synchronized (tokens) {
            if (tokens.get(token.getTokenID().toString()) != token) {
                return false;
            }
        }
        long now = System.currentTimeMillis();
        if (now - token.created > minutes("com.meltatra.am.session.maxSessionTime", 120) * 60000) {
            end(token, SSOTokenEvent.MAX_TIMEOUT);
            return false;
        }
        if (now - token.lastUsed > minutes("com.meltatra.am.session.maxIdleTime", 30) * 60000) {
            end(token, SSOTokenEvent.IDLE_TIMEOUT);
            return false;
        }
        return true;
    }

    /**
     * Resets the token's idle time.
     */
    public void refreshSession(SSOToken token) throws SSOException {
        if (!isValidToken(token)) {
            throw new SSOException("invalid token " + token.getTokenID());
        }
        token.lastUsed = System.currentTimeMillis();
    }

    /**
     * Ends the token (a logout).
     */
    public void destroyToken(SSOToken token) throws SSOException {
        if (!isValidToken(token)) {
            throw new SSOException("invalid token " + token.getTokenID());
        }
        end(token, SSOTokenEvent.DESTROY);
    }

    private void end(SSOToken token, int type) {
        synchronized (tokens) {
            tokens.remove(token.getTokenID().toString());
        }
        SSOTokenEvent e = new SSOTokenEvent(token, type);
        for (SSOTokenListener l : token.listeners) {
            l.ssoTokenChanged(e);
        }
    }

    static long minutes(String key, long def) {
        String v = SystemProperties.get(key);
        return v == null ? def : Long.parseLong(v.trim());
    }
}
