/*
 * Represents a user session reached through an XMPP component session, the gateway, rather than
 * through its own connection. All traffic goes over the gateway's shared stream. The endpoint
 * attaches itself to its user, and for local users it filters outgoing packets by privacy rules,
 * caching the verdict for messages per sender. Closing detaches the user once, then reports it
 * gone with an unavailable presence and, when the component supports it, a logout packet. Stream
 * errors become error packets addressed to the user instead of ending the gateway's stream.
 */
package com.meltatra.im.server;

import com.meltatra.im.server.util.LRUCache;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;

public class GatewayedEndPoint extends StreamEndPoint
{
	private XMPPComponentSession	gateway;
	/**
	 * Namespace of the error packets that stand in for stream errors on a shared gateway stream.
	 */
	public static final NSI		GEP_STREAM_ERROR	= new NSI("streamerror",
											  "sun:xmpp:gatewayed:streamerror");

	public static final String		AUTHENTICATION_SESSION_ID_ATTRIBUTE   = "authSessionId";
	/**
	 * Namespace of the packet sent to the user's JID when the session ends and the component has
	 * explicit GE enabled.
	 */
	public static final NSI		USER_LOGOUT_NSI	= new NSI("userlogout",
											  "sun:xmpp:gatewayed:userlogout");

	// packets sent by XMPP entities to the upstream server have from fields set
	// to the full JID of the XMPP entity.  So this endpoint cannot do from filtering.
	// However, packets received from downstream must not forwarded back downstream.
	//
	// This field is set to true if a downstream component is responding to a 
	// local ClientEndPoint/AnonymousClientEndPoint in which case the component 
	// does set the from fields.  The flag prevents upstream packets from being dropped.
	private boolean proxiedSession = false;

	public GatewayedEndPoint() {
	}

	/**
	 * Builds the user from the JID node and the gateway's own domain, and sets the hosted domain
	 * from the JID; unlike the three-argument form, it does not register with the gateway.
	 */
	public GatewayedEndPoint(XMPPComponentSession gateway, JID jid)
	{
		super(jid);
		this.gateway = gateway;
		setHostedDomainName(jid.getDomain());
		setUser(new BaseUser(jid.getNode(), gateway.getJID().getDomain()));
		getUser().addSession(this);
	}


	/**
	 * A null user is replaced with one built from the JID's node and domain; the endpoint then
	 * registers with the gateway.
	 */
	public GatewayedEndPoint(XMPPComponentSession gateway, JID jid, BaseUser u)
	{
		super(jid);
		this.gateway = gateway;

		if (u == null) {
			u = new BaseUser(jid.getNode(), jid.getDomain());
		}
		setUser(u);
		getUser().addSession(this);
		gateway.addGatewayedEndPoint(this);
	}

	public XMPPComponentSession getComponentSession() {
		return gateway;
	}

	public Stream getStream()
	{
		return gateway.getStream();
	}

	/**
	 * Only proxied sessions get the superclass checks, because other upstream packets carry the
	 * sender's own full JID.
	 */
	boolean validate(Packet p) {

		// fill in from field is not set: it means we are originating
		// the packet from the combined roster of gateway services
		if (p.getFrom() == null) {
			p.setFrom(getJID());
		}

		if (isProxiedSession()) {
			return super.validate(p);				
		} 
		else {
			return true;
		}

	}

	public boolean isProxiedSession() 
	{
		return proxiedSession;
	}

	public void setProxiedSession(boolean gatewayedSession) 
	{
		this.proxiedSession = gatewayedSession;
	}

    /**
     * The closed flag, set under the lock, makes a second call return early. Detaching the user
     * happens inside the lock, while packets go out after it is released. Without explicit GE
     * support, a plain unavailable presence addressed to this JID is sent instead.
     */
    public void close() {
        if (Log.dbgon())
            Log.debug("GatewayedEndPoint[" + getJID() + "] being closed");
        BaseUser u = getUser();
        synchronized (this) {
            if (isClosed()) {
                if (Log.dbgon()) {
                    Log.debug("GatewayedEndPoint[" + getJID() + "] already closed !");
                }
                return;
            }
            setClosed(true);
            if (u != null) {
                u.removeSession(this);
                setUser(null);
            }
            super.destroySessionHandle();
        }
        if (!sendLogout(true)) {
            Presence p = getUnavailablePresence();
            if (p.getTo() == null) {
                p.setTo(getJID());
            }
            send(p);
        }
    }

	/**
	 * Returns true only when a logout packet was sent, which needs a component, explicit GE
	 * enabled and a non-null JID; the caller uses false to choose the presence fallback.
	 */
	private boolean sendLogout(boolean sendUnavailable)
	{
		XMPPComponentSession component = getComponentSession();
		JID userJID = getJID();
		if (null != component && component.isExplictGEEnabled() && null != userJID) {
			if (sendUnavailable) sendUnavailable();
			Packet p = getDataFactory().createPacketNode(USER_LOGOUT_NSI);
			p.setTo(userJID);
			send(p);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Null error, text and additional-text values are left out as attributes, while to and id are
	 * set even when null.
	 */
	public static Packet createErrorPacket(StreamDataFactory fac, String error, String errorText, String additionalText, JID to, String id) 
	{
		Packet errorPacket = fac.createPacketNode(GEP_STREAM_ERROR);
		if (null != error)
			errorPacket.setAttributeValue("error", error);
		if (null != errorText)
			errorPacket.setAttributeValue("errorText", errorText);
		if (null != additionalText)
			errorPacket.setAttributeValue("additionalText", additionalText);
		errorPacket.setTo(to);
		errorPacket.setID(id);
		return errorPacket;		
	}

	public void sendStreamError(String errCond)
	{
		if(Log.dbgon()) 
			Log.debug("GatewayedEndPoint[" + getJID() + "] generated stream error " + errCond
				+ " , ignoring it since it is a GatewayedEndPoint");
		// Sent to this endpoint's own JID so the component can end that one user session.
		send(createErrorPacket(getDataFactory(), errCond, null, null, getJID(), null));
	}
	
	public void sendStreamError(String errCond, String text, String errElementText) {
	    try {
	        send(createErrorPacket(getDataFactory(), errCond, text, errElementText, getJID(), null));
		} catch (Exception e) {
		    Log.printStackTrace(e);
		}
	}

	public void closedByStream()
	{
		sendUnavailable();
		// False avoids asking for a second unavailable presence right after the call above.
		sendLogout(false);
		BaseUser u = getUser();

		synchronized (this)
		{
			if (u != null) {
				u.removeSession(this);
				setUser(null);
			}
		}	
	}

	/**
	 * Guards sendUnavailable so at most one unavailable presence is dispatched for this endpoint.
	 */
	private boolean sendUnavailableCalled = false;
	protected void sendUnavailable()
	{
		synchronized (this)
		{
			if (sendUnavailableCalled)
			{
				return;
			}
			else
			{
				sendUnavailableCalled = true;
			}
		}

		Presence p = getPresence();

		if (Log.dbgon())
		{
			Log.debug("Session[" + getJID() + "] DEBUG sendUnavailable p=" + p);
		}

		// Nothing is sent when no presence was ever recorded or the user is already unavailable.
		if ((p != null) &&
			!Presence.UNAVAILABLE.equals(p.getType()))
		{
			if (Log.dbgon())
			{
				Log.debug("Session[" + getJID() + "] sending unavailable presence on behalf of user");
			}

			// enter unavailable presence since user session has terminated or
			// is currently terminating

			Presence unavailable = getUnavailablePresence();

			ClientPacketDispatcher rq = gateway.getDispatcher();

			// Routed through the gateway's dispatcher so presence handling treats it like a
			// presence the user sent.
			rq.presenceHandler.update(this, unavailable, rq);
		}
	}

	protected void sendError(Packet packet, PacketError pe, JID from, JID to,
							 StreamElement meat, MonitorTransaction transaction)
	{

		// Errors without a recipient go to the user behind this endpoint.
		if (null == to)
			to = getJID();

		super.sendError(packet, pe, from, to, meat, transaction);
	}

	public boolean authenticated()
	{
		BaseUser user = getUser();
		return (null != user) && user instanceof LocalUser;
	}

	boolean rosterRequested()
	{
		// Non-local users have no roster here, so they are treated as having already asked for
		// one.
		return (getUser() instanceof LocalUser) ?
			super.rosterRequested() : true;
	}

	/**
	 * For local users, messages reuse the cached privacy verdict for the sender's bare JID, while
	 * every other packet is evaluated afresh. A false verdict drops the packet. If the check
	 * throws, the borrowed roster is released and delivery goes ahead.
	 */
	public boolean sendNow(Packet packet) throws StreamException {

		if (getUser() instanceof LocalUser) {

			LocalUser lu = (LocalUser)getUser();
			StreamElement roster = null;
			try {
				boolean result = true;

				roster = lu.getRoster(this, false);
				JID subject = AbstractHandler.bareJID(packet.getFrom());			
				if (packet instanceof Message && subject != null) {
					Boolean b;
					synchronized (_privacyResults) {
						b = (Boolean)_privacyResults.get(subject);
					}
					if (b != null) {
						result = b.booleanValue();
					} else {
						result = PrivacyHandler.evaluate(packet,(LocalUser)getUser(),getActivePrivacyList(),true);
						recordPrivacyResult(subject,result);
					}
				} else {
					result =  PrivacyHandler.evaluate(packet,(LocalUser)getUser(),getActivePrivacyList(),true);
				}
				roster = null;
				lu.releaseRoster();				
			
				if (!result) {
					Log.info("Session[" + getJID() + "] privacy enforced - packet dropped: " + packet);
					return false;
				}
			} catch (Exception e) {
				if (roster!=null) lu.releaseRoster();
			}
		} 

		return super.sendNow(packet);
	}


	/**
	 * Cached privacy verdicts for messages, keyed by the sender's bare JID.
	 */
	private LRUCache _privacyResults = new LRUCache(); 

	void recordPrivacyResult(JID subject, boolean b) {
		synchronized (_privacyResults) {
			_privacyResults.put(subject, b? Boolean.TRUE : Boolean.FALSE);
		}
	}

	/**
	 * Drops every cached verdict, so the next message from each sender is evaluated again.
	 */
	void clearPrivacyResults() {
		synchronized (_privacyResults) {
			_privacyResults.clear();
		}
	}

	private boolean closed = false;

	private void setClosed(boolean loggedOut) {
		this.closed = loggedOut;
	}

	private boolean isClosed() {
		return this.closed;
	}

}
