/*
 * Runs server-side SASL authentication on an XMPP stream, one incoming packet per call. The first
 * SASL auth packet picks a provider from the active realm by mechanism name and stores it on the
 * session, and later packets reuse that stored provider. Each packet goes either to a native
 * provider that returns stanzas directly, or to a generic provider through a status-coded data
 * object that is translated to and from SASL stanzas. On success, the provider's principal must
 * match the session's hosted domain and be registered as a user. Once success or failure is
 * decided, the session's provider and authenticating flag are cleared and the optional monitor
 * transaction is stopped.
 */
package com.meltatra.im.server;

import com.sun.im.provider.Realm;
import com.sun.im.provider.SASLRealm;
import com.sun.im.provider.SASLServerProvider;
import com.sun.im.service.CollaborationPrincipal;

import java.util.Map;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.sasl.SASLAuthPacket;
import org.jabberstudio.jso.sasl.SASLFailurePacket;
import org.jabberstudio.jso.sasl.SASLPacket;
import org.netbeans.lib.collab.SASLProviderException;
import org.netbeans.lib.collab.xmpp.SASLDataImpl;

/**
 * Keeps no fields; all state carried between packets of one exchange lives on the session.
 */
public class SaslHandler extends AbstractHandler {
	
	/**
	 * Other endpoint types are only logged, and the packet gets no reply.
	 */
	public void process(StreamEndPoint ep, Packet packet) {
		if (ep instanceof SASLEndPoint) {
			processSASL((SASLEndPoint) ep, packet);
		} else {
			Log.warning("[Sasl] unsupported endpoint : " + ep);
		}
	}	

	public void processSASL(SASLEndPoint session, Packet packet) {
		StreamDataFactory sdf = session.getDataFactory();
		if (Log.dbgon()) Log.debug("[Sasl] new packet");
		
		//create monitor transaction	
		MonitorTransaction transaction = null;
		// A transaction exists only when an auth service is configured; it is stopped at the end
		// of every call.
		if(AuthHandler.authService != null ) {	
			transaction = AuthHandler.authService.createTransaction();
			transaction.start();
		}		
		
		SASLServerProvider saslProvider = null;
		boolean authSuccess = false;
		boolean authFailure = false;
		try {
			NSI requestNSI = packet.getNSI();
			boolean requestFailed = false;
			if(null != requestNSI) {
				// When the client itself aborted or failed, the failure branches below record the
				// failure but send no failure stanza back.
				requestFailed = requestNSI.equals(SASLAuthPacket.NAME_ABORT) || requestNSI.equals(SASLAuthPacket.NAME_FAILURE);
			}
			
			// Provider lookup and installation run under the session's monitor, the same one the
			// final cleanup uses.
			synchronized(session) {
				saslProvider = session.getSASLProvider();
				// No stored provider means a new exchange, and only a SASLAuthPacket can start
				// one.
				if(null == saslProvider) {
					String debugMessage = "[Sasl] not sasl auth packet";
					if ((packet instanceof SASLAuthPacket)) {
						String mechName = null;
						try {
							SASLAuthPacket saslAuthPkt = (SASLAuthPacket) packet;
							mechName = saslAuthPkt.getMechanismName();
								
							Realm realm = RealmManager.getRealm();
							if (Log.dbgon()) Log.debug("[Sasl] IS SASLAuthPacket");
							if (Log.dbgon()) Log.debug("[Sasl] mechanism " + mechName );
							if (realm instanceof SASLRealm) {
								saslProvider = ((SASLRealm)realm).getSASLProvider(mechName);
								if (Log.dbgon()) Log.debug("[Sasl] saslProvider : " + saslProvider );
								RealmManager.initialiseSASLProvider(saslProvider, session);
								if (Log.dbgon()) Log.debug("[Sasl] saslProvider initialised");
							} else {
								if (Log.dbgon()) Log.debug("[Sasl] active realm does not support SASL");
							}
						} catch (Exception ex) {
							if (Log.dbgon()) {
								Log.debug("exception while creating sasl mechanism");
								Log.printStackTrace(ex);
							}
							saslProvider = null;
						}
						debugMessage = "[Sasl] no handler for mechanism : " + mechName;
					}
					if (Log.dbgon()) Log.debug("[Sasl] using provider : " + saslProvider );
					if(null != saslProvider) {
						// Storing the provider is what makes the next packet of this exchange skip
						// the lookup above.
						session.setDenyJabberAuth(true);
						session.setSASLAuthenticating(true);
						session.setSASLProvider(saslProvider);
					} else {						
						if(Log.dbgon()) {
							Log.debug(debugMessage);
						}
						// Setting authFailure makes the outer finally reset the session even
						// though no provider was installed.
						authFailure = true;
						//generate a sasl failure package
						if(!requestFailed) {
							SASLFailurePacket failure = createSASLFailureStanza(sdf, packet);
							failure.setCondition("invalid-mechanism");
							try {
								session.sendNow(packet, failure, false);
							} catch (StreamException stEx) {
								if (Log.dbgon()) {
									Log.debug("[Sasl] exception sending packet");
									Log.printStackTrace(stEx);
								}
							}
						}
					}
				}
			}
			if (Log.dbgon()) Log.debug("[Sasl] saslProvider : " + saslProvider );
			if (Log.dbgon()) Log.debug("[Sasl] requestFailed : " + requestFailed );
			if(null != saslProvider) {
				// The flag ensures the lock is released only if it was actually acquired.
				boolean locked = false;
				try {
					//acquire sasl lock
					session.acquireSASLLock();
					locked = true;
					if (Log.dbgon()) Log.debug("[Sasl] saslProvider.isRaw() : " + (saslProvider instanceof NativeSASLServerProvider));
					// Native providers consume and return Packet objects; all other providers go
					// through SASLDataImpl status codes.
					if(saslProvider instanceof NativeSASLServerProvider) {
						try {
							Packet response = (Packet)((NativeSASLServerProvider)saslProvider).process(packet);
							if(!requestFailed) {
								if(null == response) {
									response = createSASLFailureStanza(sdf, packet);
									((SASLFailurePacket)response).setCondition("aborted");
								}
							}							
							response.setID(packet.getID());	
							NSI responseNSI = response.getNSI();
							if(null != responseNSI) {
								// The outcome comes from the response stanza's name, and a failing
								// request counts as failure whatever the response is.
								authFailure = (responseNSI.equals(SASLAuthPacket.NAME_ABORT) || responseNSI.equals(SASLAuthPacket.NAME_FAILURE) || requestFailed);
								authSuccess = responseNSI.equals(SASLAuthPacket.NAME_SUCCESS);
							}
							if(null != response) {																				
								session.sendNow(packet, response, authSuccess);
							}							
						} catch (SASLProviderException spEx) {
							// Condition aborted; as elsewhere, nothing is sent if the client's own
							// request was an abort or failure.
							SASLFailurePacket failure = (SASLFailurePacket)sdf.createElementNode(SASLFailurePacket.NAME, SASLFailurePacket.class);
							failure.setCondition("aborted");
							authFailure = true;
							if(!requestFailed) {                                                
								session.sendNow(packet, failure, false);
							}
						} catch (StreamException stEx) {
							authFailure = true;
							if (Log.dbgon()) {
								Log.debug("[Sasl] exception sending packet");
								Log.printStackTrace(stEx);
							}
						}
					} else {	
						if(null != packet && packet instanceof SASLPacket)						
						{
							
							SASLPacket spacket = (SASLPacket)packet;
							// The request status is derived from the packet's action using the
							// codes listed at getRequestStatus.
							SASLDataImpl data = new SASLDataImpl();	
							data.setRequestData(spacket.getData());
							data.setRequestStatus(getRequestStatus(spacket));
							try {
								saslProvider.process(data);
							} catch (SASLProviderException spEx) {
								// A provider exception is turned into status 5 with no data, which
								// sends control down the failure branch below.
								data.setResponseStatus(5);
								data.setResponseData(null);
								if (Log.dbgon()) {
									Log.debug("[Sasl] exception while provider was processing");
									Log.printStackTrace(spEx);
								}
							}
							
							if (Log.dbgon()) Log.debug("[Sasl] request status : " + data.getRequestStatus());
							if (Log.dbgon()) Log.debug("[Sasl] response status : " + data.getResponseStatus());
							// Only statuses 0, 1, 2 and 4 produce a normal reply. For example, a
							// challenge (1) with data sends a challenge stanza and sets neither
							// flag, so the provider stays on the session for the client's next
							// response.
							if (isValidStatus(data.getResponseStatus()) && 3 != data.getResponseStatus() && 5 != data.getResponseStatus()) {
								byte[] respData = data.getResponseData();
								int respStatus = data.getResponseStatus();
								// Success is sent even without data; any other status with null
								// data sends nothing.
								if(4 == respStatus || null != respData) {
									SASLPacket saslpacket = (SASLPacket)sdf.createElementNode(getResponseNSI(respStatus), SASLPacket.class);
									saslpacket.setID(packet.getID());									
									saslpacket.setData(respData);
									try {										
										// The last argument is true only for success.
										session.sendNow(packet, saslpacket, 4 == respStatus);
									} catch (StreamException stEx) {
										authFailure = true;
										if (Log.dbgon()) {
											Log.debug("[Sasl] exception sending packet");
											Log.printStackTrace(stEx);
										}
									}									
								}		
								authSuccess = 4 == respStatus;
							} else {
								// The condition is not-authorized when the provider reported
								// failure (3), and aborted for 5 or an invalid status.
								if(3 != data.getRequestStatus() && 5 != data.getRequestStatus()) {
									SASLFailurePacket failure = createSASLFailureStanza(sdf, packet);
									failure.setCondition(3 == data.getResponseStatus() ? 
											"not-authorized" : "aborted");
									failure.setData(data.getResponseData());									
									try {																
										session.sendNow(packet, failure, false);
									} catch(StreamException stEx) {
										if (Log.dbgon()) {
											Log.debug("[Sasl] exception sending packet");
											Log.printStackTrace(stEx);
										}
									}
								}
								authFailure = true;
							}						
						}
						else {
							// A non-SASL packet arriving during an exchange ends it with
							// incorrect-encoding.
							SASLFailurePacket failure = (SASLFailurePacket)sdf.createElementNode(SASLFailurePacket.NAME, SASLFailurePacket.class);
							failure.setCondition("incorrect-encoding");
							authFailure = true;
							try {
								session.sendNow(packet, failure, false);
							} catch(StreamException stEx) {
								if (Log.dbgon()) {
									Log.debug("[Sasl] exception sending packet");
									Log.printStackTrace(stEx);
								}
							}
						}							
					}		
									
					//check authentication success
					//authorize a principal if success
					CollaborationPrincipal principal = null;
					// The principal is read from the provider properties under the key
					// "principal". Its domain must match the hosted domain ignoring case, so
					// "Example.org" passes for "example.org". A mismatch or a missing domain
					// throws into the catch below. The success stanza has already been sent by
					// then.
					if(authSuccess) {						
						Map props = saslProvider.getProperties();
						session.setProperties(props);
						principal = (CollaborationPrincipal)props.get("principal");
						if(null == principal.getDomainName() || null == session.getHostedDomainName() || 
								!principal.getDomainName().equalsIgnoreCase(session.getHostedDomainName()))
						{
							authFailure = true;
							authSuccess = false;
							throw new SASLProviderException("Invalid domain : expected - " + session.getHostedDomainName() + " obtained - " + principal.getDomainName());
						}
					}
					
					if(authSuccess) {
						
						// A null user from registration turns the result into failure without
						// sending a stanza here.
						BaseUser u = RealmManager.registerPrincipal(principal);
						if(null != u) {
							if (Log.dbgon()) Log.debug("[Sasl] : authentication passed");
							session.setUser(u);
							session.saslAuthSuccess();
						} else {
							authSuccess = false;
							authFailure = true;
						}							
					}						
				} catch(Exception ex) {
					// Every exception in the exchange, including the domain mismatch above, ends
					// it with an aborted failure.
					Log.printStackTrace("[Sasl] exception processing request ", ex);
					SASLFailurePacket failure = createSASLFailureStanza(sdf, packet);
					failure.setCondition("aborted");
					authFailure = true;
					try {
						session.sendNow(packet, failure, false);
					} catch(StreamException stEx) {
						if (Log.dbgon()) {
							Log.debug("[Sasl] exception sending packet");
							Log.printStackTrace(stEx);
						}
					}
				} finally {
					//release sasl lock
					if(locked) {
						// An IllegalStateException from releasing the lock is ignored.
						try {
							session.releaseSASLLock();
						} catch (IllegalStateException isEx) {			
						}
					}
				}
			}		
		} finally {			
			// Runs only when the outcome is decided; mid-exchange packets leave the provider
			// installed. Clearing it makes the next auth packet start a fresh lookup.
			if(null != session && (authSuccess || authFailure)) {
				synchronized(session) {
					session.setSASLAuthenticating(false);
					if(authFailure) {
						session.authFailed();
					} else {
						session.authSuccess();
					}
					session.setSASLProvider(null);
				}
			}			
		}
		// Stop code 0 means no failure and 2 means failure; mid-exchange packets also stop with 0.
		if (transaction != null ) {
			if (!authFailure) {
				transaction.stop( 0 );
			} else {
				transaction.stop( 2 );
			}
		}
	}
	
	/**
	 * Callers overwrite the default condition as needed, and the request ID is copied only when a
	 * request is given.
	 */
	private SASLFailurePacket createSASLFailureStanza(StreamDataFactory sdf, Packet request) {
		SASLFailurePacket retval = (SASLFailurePacket)sdf.createElementNode(SASLFailurePacket.NAME, SASLFailurePacket.class);
		if(null != request) {
			retval.setID(request.getID());
		}
		retval.setCondition("temporary-auth-failure");		
		return retval;
	}
	
	// status codes: 0 auth, 1 challenge, 2 response, 3 failure, 4 success, 5 aborted
	private static int getRequestStatus(SASLPacket packet) {
		// A null packet is treated as an abort, and any unrecognised action falls back to failure
		// (3).
		if(null == packet) {
			return 5;
		}
		SASLPacket.Action action = packet.getAction();
		if(Log.dbgon()) {
			Log.debug("request status : " + action);
		}
		if(action.equals(SASLPacket.AUTHENTICATE)) {
			return 0;
		} else if(action.equals(SASLPacket.CHALLENGE)) {
			return 1;
		} else if(action.equals(SASLPacket.FAILURE)) {
			return 3;
		} else if(action.equals(SASLPacket.RESPONSE)) {
			return 2;
		} else if(action.equals(SASLPacket.SUCCESS)) {
			return 4;
		} else if(action.equals(SASLPacket.ABORT)) {
			return 5;
		}
		return 3;
	}
		
	/**
	 * Any value outside 0 to 5 sends processSASL to its failure branch, where it is reported as
	 * aborted.
	 */
	private static boolean isValidStatus(int status) {
		return(0 == status || 1 == status || 3 == status ||
				2 == status || 5 == status || 4 == status);
	}
	
	/**
	 * Unknown statuses map to the failure name; processSASL only calls this with 0, 1, 2 or 4.
	 */
	private NSI getResponseNSI(int respStatus) {
		if(1 == respStatus) {
			return SASLPacket.NAME_CHALLENGE;
		} else if(3 == respStatus) {
			return SASLPacket.NAME_FAILURE;
		} else if(2 == respStatus) {
			return SASLPacket.NAME_RESPONSE;
		} else if(0 == respStatus) {
			return SASLPacket.NAME_AUTH;
		} else if(4 == respStatus) {
			return SASLPacket.NAME_SUCCESS;
		} else if(5 == respStatus) {
			return SASLPacket.NAME_ABORT;
		}
		return SASLPacket.NAME_FAILURE;
	}

};
