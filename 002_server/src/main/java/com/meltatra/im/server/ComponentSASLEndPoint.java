/*
 * Holds the state of one SASL authentication that a component runs for a user, identified by the
 * authSessionId under which the component stores it. Until bindSession creates a gatewayed user
 * endpoint, errors, results and terminate notices go out through the component's stream endpoint;
 * afterwards they go through that user endpoint. unregister removes the entry from the component's
 * table under the component's monitor and does so at most once. authFailed also destroys the
 * session handle and closes the SASL provider.
 */
package com.meltatra.im.server;

import com.sun.im.provider.SASLServerProvider;
import com.sun.im.provider.SessionHandle;

import java.util.Map;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;

public class ComponentSASLEndPoint implements SASLEndPoint {

    private SASLServerProvider provider;

    private StreamDataFactory sdf;

    private Stream stream;

    private boolean denyJabberAuth;

    private boolean saslAuthenticating;
    
    private BaseUser user;
    
    /**
     * A simple flag rather than a reentrant lock: acquiring while held throws, and releasing while
     * free throws, so each acquire must be paired with exactly one release.
     */
    private boolean saslLocked = false;

    private StreamEndPoint parentSession;
    /**
     * Stays null until bindSession, which decides whether replies use the component stream
     * endpoint or the user endpoint.
     */
    private StreamEndPoint ourEndPoint;

    private XMPPComponentSession component;

    private String sessionId;
    
    private String hostedDomain;

    private SessionHandle sessionHandle;

    
    public ComponentSASLEndPoint(XMPPComponentSession component, StreamEndPoint eps, String id, StreamDataFactory sdf, Stream stream) {
        this.parentSession = eps;
        this.sessionId = id;
        this.component = component;
        this.sdf = sdf;
        this.stream = stream;
    }

    public SASLServerProvider getSASLProvider() {
        return this.provider;
    }

    public void setSASLProvider(SASLServerProvider provider) {
        this.provider = provider;
    }

    public StreamDataFactory getDataFactory() {
        return this.sdf;
    }

    public Stream getStream() {
        return this.stream;
    }

    public void setDenyJabberAuth(boolean denyJabberAuth) {
        this.denyJabberAuth = denyJabberAuth;
    }

    public void setSASLAuthenticating(boolean saslAuthenticating) {
        this.saslAuthenticating = saslAuthenticating;
    }
    
    public void acquireSASLLock() throws IllegalStateException {
        synchronized(this) {
            if (saslLocked)
                throw new IllegalStateException("Already locked");
            saslLocked = true;
        }
    }
    
    public void releaseSASLLock() throws IllegalStateException {
        synchronized(this) {
            if (!saslLocked)
                throw new IllegalStateException("Not locked");
            saslLocked = false;
        }
    }
    
    public void setUser(BaseUser user) {
        this.user = user;
    }
    
    public BaseUser getUser() {
        return (this.user);
    }
    
    public void saslAuthSuccess() {

    }
    
    /**
     * Authentication here means only that setUser has been given a non-null user.
     */
    public boolean isAuthenticated() {
        return (getUser() != null);
    }
    
    public void sendError(Packet packet, PacketError.Type type, String condition, String text) {
        if (null != ourEndPoint)
            ourEndPoint.sendError(packet, type, condition, text);
        else
            this.parentSession.sendError(packet, type, condition, text);
    }

    public void sendResult(Packet packet, StreamElement meat) {
        if (null != ourEndPoint)
            ourEndPoint.sendResult(packet, meat);
        else
            this.parentSession.sendResult(packet, meat);
    }

    /**
     * Read and written only while holding the component's monitor, which makes repeated unregister
     * calls no-ops.
     */
    private boolean unregistered = false;

    public void unregister() {
        // the component lock also guards adding and removing its SASL endpoints
        synchronized(component) {
            if (!unregistered) {
                component.removeSASLEndPoint(this, sessionId);
                unregistered = true;
            }
        }
    }

    public void sendTerminate() {
        // only components with explicit gatewayed sessions are told that the session ended
        if (component.isExplictGEEnabled()) {
            Packet packet = (Packet) getDataFactory().createPacketNode(GatewayedEndPoint.USER_LOGOUT_NSI);
            packet.setAttributeValue(ComponentPacketDispatcher.AUTHENTICATION_SESSION_ID_ATTRIBUTE, sessionId);
            if (null != ourEndPoint) {
                ourEndPoint.send(packet);
            } else {
                parentSession.send(packet);
            }
        }
    }

    /**
     * Unregisters first so the session id no longer resolves to this endpoint. The new user
     * endpoint inherits the hosted domain and session handle gathered during SASL.
     */
    public void bindSession(JID targetJid, BaseUser user) {
        unregister();
        GatewayedEndPoint gep = new GatewayedEndPoint(this.component, targetJid, user);
        gep.setProxiedSession(true);
        gep.setHostedDomainName(this.getHostedDomainName());
        gep.setSessionHandle(this.getSessionHandle());
        ourEndPoint = (StreamEndPoint) gep;
    }

    /**
     * Clears the provider after closing it, so a second call does nothing.
     */
    protected synchronized void closeSASLProvider() {
        if (null != this.provider) {
            this.provider.close();
            this.provider = null;
        }
    }

    public void authFailed() {
        Log.debug("Session[" + this + "] authFailed - " + getUser());
        unregister();
        this.destroySessionHandle();
        closeSASLProvider();
    }

    public void authSuccess() {
        Log.debug("Session[" + this + "] succeeded - " + getUser());
        closeSASLProvider();
    }

    /**
     * Copies the request's ID onto the reply. Once bound, it returns the user endpoint's sendNow
     * result; before that, it writes to the stream and always returns true.
     */
    public boolean sendNow(Packet packet, Packet toSend, boolean success) throws StreamException {

        // copy ID from packet to packet-to-send
        toSend.setID(packet.getID());
        if (null != ourEndPoint)
            return ourEndPoint.sendNow(toSend);
        else
            getStream().send(toSend);
        return true;
    }

    public String getHostedDomainName() {
        return(hostedDomain);
    }

    public void setHostedDomainName(String domainName) {
        // A null or blank domain falls back to the server name; for example "  " becomes
        // NMS.getName().
        hostedDomain = (null != domainName) &&
                       (0 != domainName.trim().length()) ? domainName : NMS.getName();
    }

    public void setProperties(Map props) {
        // Only the "session_handle" entry is read; when it is absent the handle becomes null.
        SessionHandle sh = (SessionHandle) props.get("session_handle");
        setSessionHandle(sh);
    }

    protected void setSessionHandle(SessionHandle sh) {
        sessionHandle = sh;
    }

    public SessionHandle getSessionHandle() {
        return (sessionHandle);
    }

    /**
     * A failing destroy is logged only in debug mode. The handle is cleared either way, so it is
     * never destroyed twice.
     */
    protected synchronized void destroySessionHandle() {

        SessionHandle sh = getSessionHandle();
        if (null != sh) {
            try {
                sh.destroy();
            } catch (Exception ex) {
                if (Log.dbgon()) 
                    Log.printStackTrace("Exception destroying session handle", ex);
            }
            setSessionHandle(null);
        }
    }
}
