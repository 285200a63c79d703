/*
 * Handles XMPP resource-binding requests: process passes each request from a SASL session, unless
 * the session's user is redirected, to processBind, which checks the request, chooses a resource
 * and binds the session to the resulting full JID.
 */
package com.meltatra.im.server;


import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.x.core.BindQuery;

public class BindHandler  extends AbstractHandler {
    
    public void process(StreamEndPoint session, Packet packet) {     
        if ( session instanceof SASLEndPoint) {
            // A redirected request gets no reply here; isRedirected returns true only for an
            // authenticated session with a user.
            if (isRedirected(session, (SASLEndPoint)session, packet.getID())) {
	    }  
            else {
                processBind((SASLEndPoint)session, packet); 
            }
	}
    }

    public void processBind(SASLEndPoint session, Packet packet)
    {
        String errorText = null;
        boolean locked = false;
	String errorCondition = "forbidden";
	if (Log.dbgon()) {
	    Log.debug("[Bind] new packet");
	}
	session.getDataFactory();
	// Assumes the packet carries a bind extension and uses the first one.
	BindQuery bq =
	    (BindQuery) (packet.listExtensions("urn:ietf:params:xml:ns:xmpp-bind").get(0));
	
	try {

	    if (!packet.getType().equals(InfoQuery.SET)) {
		Log.info("[Bind] unsupported request: type=" + packet.getType());
		session.sendError(packet, PacketError.MODIFY, "bad-request", 
				  "[Bind] unsupported request: type=" + packet.getType());
	    } else {
                // The lock is taken only for set requests, and locked records this so the finally
                // block releases it only when held.
                session.acquireSASLLock(); locked=true;
		// If authenticated state...then give them the binding
		boolean authenticated = session.isAuthenticated();
		
		if (!authenticated) {
		    if (Log.dbgon()) {
			Log.debug("[Bind] not yet authenticated");
		    }
		    errorText = "Not yet authenticated.  No bind allowed.";
		    session.sendError(packet, PacketError.AUTH, "unexpected-request",
				      errorText);
		} else {
		    BaseUser u = session.getUser();
		    
		    if (u instanceof LocalUser) {
			String newRes = bq.getResource();
			// A blank or whitespace-only resource counts as none.
			if ( (null == newRes) || ( 0 == newRes.trim().length()) ) {
			    // no resource given: take it from the requested JID or generate one
			    JID bJID = bq.getJID();
			    if ( (bJID != null) && bJID.hasResource() ) {
				newRes = bJID.getResource();
			    }
			    else {
				// With no usable resource in the request, a unique id becomes the resource (the
				// time, updated once a second, is the same for two logins in one second).
				newRes = NMS.getUniqueID();
			    }
			}
			if (Log.dbgon()) {
			    Log.debug("[Bind:" + u.getUID() + "] new resource " + newRes);
			}
			// For user a@b and resource home, the bound JID is a@b/home.
			JID newJID = new JID(u.getJID() + "/" + newRes);
			session.bindSession(newJID, u);
			// The reply is a copy of the request's bind element, emptied of children and holding
			// only the new JID.
			BindQuery qn = (BindQuery)bq.copy();
			qn.clearElements();
			qn.setJID(newJID);
			session.sendResult(packet, qn);
		    } else {
			Log.info("[Bind] not local user");
			session.sendError(packet, PacketError.CANCEL, "bad-request", 
					  "[Bind] not local user");
		    }   
		}
	    }
        } finally {
            // An IllegalStateException on release is swallowed, so the request still completes
            // normally.
            if(locked)try { session.releaseSASLLock(); } catch (IllegalStateException illEx) {}
        }
    } 
    
    public boolean isRedirected(StreamEndPoint ep, SASLEndPoint sep, String id) {
        boolean bResult = false;
        if (null != sep) {
            if (sep.isAuthenticated()) {
               BaseUser user = sep.getUser();
               if (null != user) {
                   if (RedirectManager.redirected(ep, user.getJID(), id)) {
                       bResult = true;
                   }
               }
            }
        }
        return bResult;
    }

}
