/*
 * Ties a server session to an SSO token. validate checks the token for the user through
 * DSAMESSOProvider, destroy ends or drops it, and token events clear it. Once the token field is
 * null, validate returns false from then on.
 */
package com.meltatra.im.server;

import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenEvent;
import com.meltatra.sso.SSOTokenListener;
import com.sun.im.provider.SessionHandle;

public class IdentitySessionValidator implements SessionHandle, SSOTokenListener {

    private SSOToken token;
    private String uid;
    private boolean canDestroy;
    
    /**
     * Registers itself as a listener immediately. If that fails, the error is only logged, and
     * expiry events will then not clear the token.
     */
    public IdentitySessionValidator(SSOToken token, String uid, boolean canDestroy) {
        this.token = token;
        this.uid = uid;
        this.canDestroy = canDestroy;
        try {
            token.addSSOTokenListener(this);
        } catch (SSOException ex) {
            Log.printStackTrace("Unable to add SSOTokenListener", ex);
        }
    }

    /**
     * Any exception from the check counts as invalid.
     */
    public boolean validate() {
        try {
            SSOToken tok=token;
            if (null==tok) return false;
            
            return DSAMESSOProvider.validateToken(tok,uid);
        } catch (Exception ex) {
            return false;
        } 
    }

    /**
     * The token is destroyed only when canDestroy is set. Otherwise the reference is just dropped,
     * and the SSO session itself is left alone.
     */
    public void destroy() throws Exception {
        if (canDestroy) {
            synchronized (this) {
                SSOToken tok=token;
                token=null;
                if (null != tok) DSAMESSOProvider.destroyToken(tok);
            }
        } else {
            synchronized (this) {
                token=null;
            }
        }
    }

    /**
     * Clears the token only when the event is about the held one, but logs an expiry line for
     * every event, including its type.
     */
    public void ssoTokenChanged(SSOTokenEvent event) {
        try {
            SSOToken tok=event.getToken();
            if (tok.equals(token))
                token=null;
            Log.info("[IS-SSO] Session Expired: " + uid+" reason="+event.getType());
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
    }

}
