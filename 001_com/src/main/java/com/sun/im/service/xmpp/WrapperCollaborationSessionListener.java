/*
 * Adapts a service-layer CollaborationSessionListener to the collab library's security,
 * authentication and message-processing callbacks. Each callback checks at call time whether the
 * wrapped listener also implements the matching optional service interface, and forwards to it if
 * so. Otherwise it returns a fixed default: false for certificates and TLS, true for continuing in
 * clear, and a mechanism index chosen locally. Library exceptions and messages are passed through
 * ReflectUtil.getDelegatorObject and cast to their service types before forwarding. A null
 * listener turns every callback into its default or a no-op, and getDelegatedObject hands back the
 * wrapped listener as given.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationSessionListener;
import com.sun.im.service.Delegation;
import com.sun.im.service.SecureSessionListener;
import com.sun.im.service.util.ReflectUtil;

import java.security.cert.X509Certificate;

import org.netbeans.lib.collab.AuthenticationListener;
import org.netbeans.lib.collab.CollaborationException;
import org.netbeans.lib.collab.Message;
import org.netbeans.lib.collab.MessageProcessingListener;
import org.netbeans.lib.collab.SecurityListener;

public class WrapperCollaborationSessionListener implements SecurityListener, AuthenticationListener,
        Delegation, MessageProcessingListener {

    /**
     * May be null; being private and assigned only in the constructor, it keeps the same listener
     * for the life of the wrapper.
     */
    private CollaborationSessionListener _listener;

    public WrapperCollaborationSessionListener(CollaborationSessionListener s) {
        _listener =s;
    }


    public void onError(CollaborationException ce) {
        if(_listener != null) {
            _listener.onError(
                (com.sun.im.service.CollaborationException) ReflectUtil.getDelegatorObject(ce));
        }
    }


    /**
     * The chain reaches only a SecureSessionListener; any other listener, or none, makes the
     * answer false.
     */
    public boolean onX509Certificate(X509Certificate[] x509s) {
        if(_listener != null) {
            if(_listener instanceof SecureSessionListener) {
                return ((SecureSessionListener)_listener).onX509Certificate(x509s);
            }
        }
        return false;
    }



    /**
     * Defaults to true, so a listener without the service SecurityListener interface still lets
     * the library go on without encryption.
     */
    public boolean continueInClear() {
        if(_listener != null) {
            if(_listener instanceof com.sun.im.service.SecurityListener) {
                return ((com.sun.im.service.SecurityListener)_listener).continueInClear();
            }
        }
        return true;
    }



    public void securityHandshakeComplete() {
        if(_listener != null) {
            if(_listener instanceof com.sun.im.service.SecurityListener) {
                ((com.sun.im.service.SecurityListener)_listener).securityHandshakeComplete();
            }
        }
    }


    /**
     * Defaults to false when the listener cannot answer.
     */
    public boolean useTLS() {
        if(_listener != null) {
            if(_listener instanceof com.sun.im.service.SecurityListener) {
                return ((com.sun.im.service.SecurityListener)_listener).useTLS();
            }
        }
        return false;
    }

    /**
     * Example without a service AuthenticationListener: mechs {"PLAIN",
     * "jabber:iq:auth:mechanism"} gives 1, {"PLAIN"} gives 0, and null or an empty array also
     * gives 0, so index 0 comes back even when no such entry exists.
     */
    public int useAuthenticationMechanism(String[] mechs) {
        if(_listener != null) {
            if(_listener instanceof com.sun.im.service.AuthenticationListener) {
                return ((com.sun.im.service.AuthenticationListener)_listener).useAuthenticationMechanism(mechs);
            }
        }

        // Fall back to the index of the jabber:iq:auth mechanism, or the first one
        int i = 0;
        if (null != mechs) {
            while(i < mechs.length)
            {
                if("jabber:iq:auth:mechanism".equals(mechs[i])) {
                    return i;
                }
                i++;
            }
        }

        return 0;
    }

    public void authenticationComplete() {
        if(_listener != null) {
            if(_listener instanceof com.sun.im.service.AuthenticationListener) {
                ((com.sun.im.service.AuthenticationListener)_listener).authenticationComplete();
            }
        }
    }

    public Object getDelegatedObject() {
        return _listener;
    }

    /**
     * Forwards only to a service MessageProcessingListener, converting both the message and the
     * exception; the status code passes through unchanged.
     */
    public void onMessageStatus(Message message, int message_status, CollaborationException ce) {
        if(_listener != null) {
            if(_listener instanceof com.sun.im.service.MessageProcessingListener){
                ((com.sun.im.service.MessageProcessingListener)_listener).onMessageStatus(
                      (com.sun.im.service.Message) ReflectUtil.getDelegatorObject(message),
                      message_status,
                      (com.sun.im.service.CollaborationException) ReflectUtil.getDelegatorObject(ce));
            }
        }
    }

    
}
