package com.meltatra.im.server;

import org.mozilla.jss.util.Password;
import org.mozilla.jss.util.PasswordCallback;
import org.mozilla.jss.util.PasswordCallbackInfo;

/**
 * Gives the certificate database the password read from the password file; a second request
 * means that password was wrong, so it gives up.
 */
class CertPasswordCallback implements PasswordCallback {
    private String _password;

    CertPasswordCallback(String password) {
        _password = password;
    }

    public Password getPasswordFirstAttempt(PasswordCallbackInfo info) throws GiveUpException {
        // Builds a new Password from the stored string on each request.
        return new Password(_password.toCharArray());
    }

    public Password getPasswordAgain(PasswordCallbackInfo info) throws GiveUpException {
        // Gives up instead of offering the same wrong password again, which would only repeat the
        // failure.
        throw new GiveUpException();
    }
}
