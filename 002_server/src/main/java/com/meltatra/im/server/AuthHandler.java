package com.meltatra.im.server;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.x.core.AuthQuery;

/**
 * This class handles the auth iq request.
 */
public class AuthHandler extends AbstractHandler {

    // Service controlling auth exchange
    static MonitorService authService = null;

    static {
        // Get the monitor service interface
        MonitorInterface monitor = NMS.getMonitorInterface();

        // With no monitor interface, authService stays null and no transactions are created or
        // stopped.
        if (monitor != null) {
            authService = monitor
                    .getService(MonitorElementName.AUTHENTICATION_SERVICE);
        }
    }

    public void process(StreamEndPoint sep, org.jabberstudio.jso.Packet packet) {

        ClientSession session = (ClientSession) sep;

        String errorText = null;
        String errorCondition = "forbidden";

        if (Log.dbgon())
            Log.debug("[Auth] new packet");

        session.getDataFactory();

        // Get the auth query element
        AuthQuery aq = (AuthQuery) packet.listExtensions("jabber:iq:auth").get(0);

        if (packet.getType().equals(org.jabberstudio.jso.InfoQuery.SET)) {
            // Transaction object
            MonitorTransaction transaction = null;
            // Default transaction completion status
            int transactionStatus = 1;

            if (authService != null) {
                // Create the transaction object to manage the activity
                transaction = authService.createTransaction();

                // Mark transaction as started
                transaction.start();
            }

            boolean locked = false;

            try {
                // If authentication is in progress
                if (session.isDenyJabberAuth()) {
                    // Skip processing this iq
                    if (Log.dbgon())
                        Log
                                .debug("[ClientPacketDispatcher] skipped authHandler - auth in progress");

                    errorCondition = "policy-violation";
                    errorText = "Ongoing SASL negotiation";

                    session.sendError(packet,
                            org.jabberstudio.jso.PacketError.AUTH,
                            errorCondition, errorText, transaction);
                    return;
                }

                if (Log.dbgon())
                    Log.debug("[Auth] new auth request");

                // Check if SASL authentication is already running or not
                if (session.isSASLAuthenticating()) {
                    if (Log.dbgon())
                        Log.debug("[Auth] returning, already doing SASL");
                    transactionStatus = 2;
                    return;
                }

                // The lock is held when another SASL request is in progress. Processing then
                // stops, and locked stays false so the finally block does not
                // release someone else's lock.
                try {
                    session.acquireSASLLock();
                    locked = true;
                } catch (IllegalStateException isEx) {
                    // Another SASL request is in process.
                    if (Log.dbgon())
                        Log.debug("[Auth] returning, SASL lock held");
                    transactionStatus = 2;
                    return;
                }

                // Now client cannot start new SASL request till we
                // are done
                if (Log.dbgon())
                    Log.debug("[Auth] new auth request");

                // If SASL mechanism changed the jabber auth state
                // Ignore jabber auth request
                if (session.isDenyJabberAuth()) {
                    // Skip processing this iq
                    if (Log.dbgon())
                        Log
                                .debug("[Auth] returning, jabber:iq auth disabled");
                    // As the monitoring has created the transaction, we need
                    // to ignore the status.
                    transactionStatus = 2;
                    return;
                }

                // Set session's mechanism to jabber iq:auth
                session.setAuthenticating(true);

                // Base user
                BaseUser u = null;

                if (aq != null) {
                    String uid = aq.getUsername();
                    String password = aq.getField("password");
                    String digest = aq.getField("digest");

                    try {
                        // Password auth is tried first; digest is tried only if that gave no user.
                        // Digest uses the outbound stream ID.
                        if (password != null)
                            u = RealmManager.auth(uid, password, sep
                                    .getHostedDomainName());

                        if (u == null && digest != null)
                            u = RealmManager.digestAuth(uid, sep
                                    .getHostedDomainName(), digest,
                                    session.getStream().getOutboundContext()
                                            .getID());

                        // if account is redirected
                        if (null != u
                                && RedirectManager.redirected(session, u
                                        .getJID(), aq.getID()))
                            return;

                        if (u != null) {

                            // Set resource
                            session.setJID(new JID(u.getJID().getNode(), u
                                    .getJID().getDomain(), aq.getResource()));

                            // Have session take a pointer to this BaseUser
                            session.setUser(u);

                            u.addSession(session);
                        }
                    } catch (Exception e) {
                        u = null;
                        errorText = e.getMessage();
                        Log.printStackTrace(e);
                    }
                } else {
                    errorCondition = "bad-request";
                    errorText = "missing query element";
                } // if query

                // Reset class state
                session.setAuthenticating(false);

                // if we successfully authenticated the client
                // send successful authentication result
                if (u != null)
                    session.sendResult(packet, transaction);
                // else send error
                else
                    session.sendError(packet,
                            org.jabberstudio.jso.PacketError.AUTH,
                            errorCondition, errorText, transaction);

                // Reset transaction object
                transaction = null;
                return;
            } finally {
                // Release any locks we obtained
                if (locked)
                    session.releaseSASLLock();

                // Mark transaction as completed
                if (transaction != null)
                    transaction.stop(transactionStatus);

            }
        }

        if (packet.getType().equals(org.jabberstudio.jso.InfoQuery.GET)) {
            if (Log.dbgon())
                Log.debug("[Auth] getting features");
            // The request's password and resource are cleared before the same query is echoed back
            // in the result.
            aq.setPassword(null);
            aq.setResource(null);
            session.sendResult(packet, aq);
        }

    } // process

} // AuthHandler
