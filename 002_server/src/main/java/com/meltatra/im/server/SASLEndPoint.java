/*
 * Declares what an end point must offer a SASL authentication flow: a settable SASL provider, a
 * lock acquired and released around authentication, the authenticated user and session binding,
 * success and failure callbacks, error and result replies, and a hosted domain name.
 */
package com.meltatra.im.server;

import com.sun.im.provider.SASLServerProvider;

import java.util.Map;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;

public interface SASLEndPoint
{
    /** sasl attributes */
    public SASLServerProvider getSASLProvider();
    /** sasl attributes */
    public void setSASLProvider(SASLServerProvider provider);

    /** Return the proper data factory*/
    public org.jabberstudio.jso.StreamDataFactory getDataFactory();
    public void setDenyJabberAuth(boolean denyJabberAuth);

    public void setSASLAuthenticating(boolean saslAuthenticating);
    /**
     * Both lock methods declare IllegalStateException, so an implementation may reject an acquire
     * or release made in the wrong state.
     */
    public void acquireSASLLock() throws IllegalStateException;
    public void releaseSASLLock() throws IllegalStateException;
    public void setUser(BaseUser user);
    public BaseUser getUser();
    public void saslAuthSuccess();
	public boolean isAuthenticated();

    public void sendError(Packet p, PacketError.Type type, String condition,
                                   String text);
    public void sendResult(Packet p, StreamElement inner);

    public void bindSession(JID sjid, BaseUser u);

    public void authFailed();
    public void authSuccess();

    /**
     * Takes both the outgoing packet and the packet it answers, and may fail with a
     * StreamException.
     */
    public boolean sendNow(org.jabberstudio.jso.Packet out, org.jabberstudio.jso.Packet in, boolean stream)
        throws org.jabberstudio.jso.StreamException;

    public String getHostedDomainName();
    public void setHostedDomainName(String domainName);

    public void setProperties(Map props);
}
