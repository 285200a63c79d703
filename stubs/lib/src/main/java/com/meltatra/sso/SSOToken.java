/*
 * Stand-in for the identity server's single sign-on API (the identity server is an outside product;
 * this is not its code).
 */
package com.meltatra.sso;

import java.security.Principal;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A login session of one user, made by SSOTokenManager after a correct password.
 */
public class SSOToken {

    private final SSOTokenID id;
    private final Principal principal;
    final long created = System.currentTimeMillis();
    volatile long lastUsed = created;
    final List<SSOTokenListener> listeners = new CopyOnWriteArrayList<>();

    SSOToken(String id, Principal principal) {
        this.id = new SSOTokenID(id);
        this.principal = principal;
    }

    public SSOTokenID getTokenID() {
        return id;
    }

    /**
     * The user, named by the DN of its entry.
     */
    public Principal getPrincipal() throws SSOException {
        return principal;
    }

    /**
     * The listener is told when this token ends.
     */
    public void addSSOTokenListener(SSOTokenListener l) throws SSOException {
        if (!SSOTokenManager.getInstance().isValidToken(this)) {
            throw new SSOException("invalid token " + id);
        }
        listeners.add(l);
    }

    /**
     * Seconds since the login or the last refresh.
     */
    public long getIdleTime() throws SSOException {
        return (System.currentTimeMillis() - lastUsed) / 1000;
    }

    /**
     * Minutes of idle time after which the token ends.
     */
    public long getMaxIdleTime() throws SSOException {
        return SSOTokenManager.minutes("com.meltatra.am.session.maxIdleTime", 30);
    }
}
