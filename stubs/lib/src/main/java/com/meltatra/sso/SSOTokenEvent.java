/*
 * Stand-in for the identity server's single sign-on API (the identity server is an outside product;
 * this is not its code).
 */
package com.meltatra.sso;

/**
 * The end of a token, with its reason.
 */
public class SSOTokenEvent {

    static final int IDLE_TIMEOUT = 1;
    static final int MAX_TIMEOUT = 2;
    static final int DESTROY = 3;

    private final SSOToken token;
    private final int type;

    SSOTokenEvent(SSOToken token, int type) {
        this.token = token;
        this.type = type;
    }

    public SSOToken getToken() {
        return token;
    }

    /**
     * 1 idle time-out, 2 session time-out, 3 destroyed.
     */
    public int getType() {
        return type;
    }
}
