/*
 * Stand-in for the identity server's single sign-on API (the identity server is an outside product;
 * this is not its code).
 */
package com.meltatra.sso;

/**
 * Told when a token ends (idle or session time-out, or destroyed).
 */
public interface SSOTokenListener {

    void ssoTokenChanged(SSOTokenEvent event);
}
