/*
 * Stand-in for the identity server's internal authentication API (the identity server is an
 * outside product; this is not its code).
 */
package com.sun.identity.authentication.internal;

/**
 * A login context. The code only declares a field of this type; logins go through
 * com.meltatra.sso.SSOTokenManager.
 */
public class AuthContext {
}
