package com.meltatra.im.server.sasl;

import javax.security.auth.callback.CallbackHandler;

/**
 * A CallbackHandler that can also report, after the exchange, whether authentication succeeded and
 * the resulting uid.
 */
public interface SaslCallbackHandler extends CallbackHandler {

    /** Tells if authentication was successful or not.
     */
    boolean isAuthSuccess();

    String getUid();
}
