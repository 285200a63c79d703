package com.meltatra.im.server;

import com.sun.im.provider.RealmException;

import java.util.Iterator;
import java.util.List;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;
import org.netbeans.lib.collab.util.Worker;

public class IBBHandler extends PassThruHandler {

    public static final String NAMESPACE = "http://jabber.org/protocol/ibb";

    public static final NSI SUN_ATTACH_NAME = new NSI("attach", "sun:xmpp:attach");

    public static final NSI DATA_NAME = new NSI("data", NAMESPACE);

    GroupChatHandler groupChatHandler;

    //used for stopping thread
    private static Thread lastThread = new Thread() {
        @Override
        public void run() {
        }
    };

    public IBBHandler(GroupChatHandler gch) {
        super();
        groupChatHandler = gch;
    }

    /**
     * Dispatch to appropriate Chat room handling for messages intended for a
     * chat room recipient.
     */
    @Override
    public void process(StreamEndPoint session,
        Packet packet) {

        // if the content filters are not on & the stanza is not to a chat room
        // then we just let other handlers take it. If the content filters are
        // on we need to process the data-stream stanzas so we can construct the
        // IBB stream on the server (regardless of who the recipient of the
        // transfer is). If the stanza is not on an IBB stream but it is to a
        // chat room, then we also need to process since we need to be able to
        // package it into a normal chat stanza.
        if (!ContentFilters.enabled() && !groupChatHandler.isChatPacket(session, packet)) {
            // Pass-through path: the sid on the open or close element selects the session worker
            // that is handed on with the packet. An IQ with neither element is not passed on here.
            List list = packet.listElements("open");
            Worker w = null;
            if (list.size() > 0) {
                StreamElement element = (StreamElement) list.get(0);
                String sid = element.getAttributeValue("sid");

                w = session.getWorker(sid);

                super.process(session, packet, w);

            } else {
                list = packet.listElements("close");

                if (list.size() > 0) {

                    StreamElement element = (StreamElement) list.get(0);
                    String sid = element.getAttributeValue("sid");

                    // The worker is removed from the session before the close is forwarded, and it
                    // is stopped afterwards. A close from the receiving side finds none.
                    w = session.removeWorker(sid);

                    super.process(session, packet, w);

                    //Stop the thread
                    if (Log.dbgon()) {
                        Log.debug("[IBBHandler] Stop the worker thread");
                    }
                    if (w != null) w.stop(lastThread);
                }

            }

        } else {
            String errorText = null;
            PacketError.Type errorType = null;
            if (Log.dbgon())
                Log.debug("[IBB] new packet received");

            // A packet that fails validation is dropped here, and this handler sends no reply.
            if (!session.validate(packet)) {
                return;
            }

            JID to = packet.getTo();
            // The recipient needs a non-empty node part. A bare domain gets bad-request.
            if (to == null
                || to.getNode() == null
                || to.getNode().length() == 0) {
                session.sendError(packet, PacketError.MODIFY, "bad-request", "[IBB] Missing Recipient JID");
            } else {

                //check if we need to process filters
                if (ContentFilters.enabled()) {
                    /*
                     * We might need to check that the namespace is correct
                     * ibb.
                     */
                    if (Log.dbgon()) {
                        Log.debug("[IBB] Content filters is enabled");
                    }

                    // Every IBB child element is handled, so one IQ that holds several open or
                    // close elements acts on each sid.
                    Iterator iter = packet.listElements(null, NAMESPACE).iterator();
                    while (iter.hasNext()) {
                        StreamElement element = (StreamElement) iter.next();
                        String sid = element.getAttributeValue("sid");

                        if (element.getLocalName().equals("close")) {
                            if (Log.dbgon()) {
                                Log.debug("[IBB] Received a close stream request: " + sid);
                            }

                            // The stream is removed from the session before it is closed, so later
                            // data for this sid finds no stream.
                            XMPPByteStream bs = session.removeByteStream(sid);
                            if (bs != null) {
                                bs.close(packet);
                            }

                            /*
                             * When convert is enabled. IBB stream is
                             * transmitted over to the site user only. When
                             * sent to others, the packet is converted to a
                             * string and is sent over as a regular chat
                             * message. In this case, we have to set all the
                             * attributes like class, content types from what
                             * is known from the stream.
                             */
                            if (!ContentFilters.conversionEnabled()) {
                                // With conversion on, the close IQ is not forwarded.
                                sendIQ(session, packet);
                            }

                        } else if (element.getLocalName().equals("open")) {
                            if (Log.dbgon()) {
                                Log.debug("[IBB] Received a open stream request: " + sid);
                            }

                            /*
                             * We could receive an IQ that to a remote user.
                             * We need to construct a MITM stream if the X
                             * prefixed values are present.
                             */

                            //Construct Worker thread for this stream
                            XMPPByteStream bs = session.getByteStream(sid);
                            // An existing stream for this sid is reused with the new open packet
                            // and element.
                            if (bs == null) {
                                bs = new XMPPByteStream(session, packet, element);
                            } else {
                                bs.setOpenPacket(packet);
                                bs.setOpenElement(element);
                            }
                            bs.process();
                            /*
                             * We always send the open result IQ packet back to
                             * the sender.
                             */
                            sendIQ(session, packet);
                        }
                    }
                } else {
                    // Filters are off but the packet is for a chat room, so it is forwarded
                    // without any stream tracking.
                    sendIQ(session, packet);
                }
            }
        }
    }

    /**
     * Send out the IQ for group chat and stream delivery
     * 
     * @param session
     * @param packet
     */
    public void sendIQ(StreamEndPoint session,
        Packet packet) {

        if (groupChatHandler.isChatPacket(session, packet)) {
            // Only set IQs reach the room. Other types, an unknown room, or a StreamException from
            // addMessage get no reply.
            if (packet.getType().equals(InfoQuery.SET)) {
                GroupChat gc = GroupChatHandler.getGroupChat(bareJID(packet.getTo()));
                if (gc != null) {
                    try {
                        if (gc.addMessage(session, packet)) {
                            session.sendResult(packet);
                        } else {
                            session.sendError(packet, PacketError.CANCEL, "forbidden", "cannot sent to "
                                    + packet.getTo().toString());
                        }
                    } catch (StreamException se) {
                    // FIXME: it looks as though ignoring an exception is
                    // legitimate, but then why would addMessage throw an
                    // exception to start with?
                    }
                }
            }
        } else {
            try {
                // Delivery is by the recipient's bare JID. An unknown user gets item-not-found,
                // and a realm failure gets internal-server-error.
                BaseUser u = getUser(bareJID(packet.getTo()));
                if (u != null) {
                    deliver(session, packet, u);
                } else {
                    session.sendError(packet, PacketError.CANCEL, "item-not-found", packet.getTo().toString() + " not found");
                }
            } catch (RealmException re) {
                Log.printStackTrace(re);
                session.sendError(packet, PacketError.CANCEL, "internal-server-error", re.getMessage());
                return;
            }
        }
    }

    void processMessage(StreamEndPoint session,
        Packet packet,
        MonitorTransaction transaction) {

        if (ContentFilters.enabled()) {
            /*
             * If we are in the content filter mode, then we should process the
             * data packets. On receiving the last data packet, the IBBStream
             * calls the IBBHandler#sendMessage.
             */
            Iterator iter = packet.listElements(DATA_NAME).iterator();
            while (iter.hasNext()) {
                StreamElement element = (StreamElement) iter.next();
                String sid = element.getAttributeValue("sid");

                //this should call sendMessage
                XMPPByteStream bs = session.getByteStream(sid);
                if (bs != null) {
                    bs.processData(packet, element, this);
                } else {
                    if (Log.dbgon()) {
                        Log.debug("[IBB] Cannot get the XMPPByteStream: " + sid);
                    }
                }
            }
        }

        // With conversion off, sendMessage forwards the packet and takes over the transaction.
        // Otherwise this method does not forward the packet, and the transaction ends here with
        // status 0.
        if (!ContentFilters.conversionEnabled()) {
            sendMessage(session, packet, transaction);
            //the monitor transaction has been stopped in the above method
            transaction = null;

        }

        if (transaction != null) {
            transaction.stop(0);
        }
    }

    public void sendMessage(StreamEndPoint session,
        Packet packet) {
        sendMessage(session, packet, null);
    }

    /**
     * Whoever takes the transaction must stop it. sendError and deliver take it over. Otherwise it
     * ends here with status 1 if addMessage threw, and 0 otherwise.
     */
    public void sendMessage(StreamEndPoint session,
        Packet packet,
        MonitorTransaction transaction) {
        int transactionStatus = 0;

        if (groupChatHandler.isChatPacket(session, packet)) {
            GroupChat gc = GroupChatHandler.getGroupChat(bareJID(packet.getTo()));
            if (gc != null) {
                try {
                    if (gc.addMessage(session, packet)) {
                    //success, do nothing
                    } else {
                        session.sendError(packet, PacketError.CANCEL, "forbidden", "not allowed to participate this room", gc.getJID(), session.getJID(), null, transaction);

                        transaction = null;
                    }
                } catch (StreamException se) {
                    transactionStatus = 1;
                }
            }
        } else {
            // A non-chat packet without a data element is not forwarded, and its transaction is
            // just stopped.
            List list = packet.listElements(DATA_NAME);
            if (list.size() > 0) {
                StreamElement element = (StreamElement) list.get(0);
                String sid = element.getAttributeValue("sid");

                deliver(session, packet, transaction, session.getWorker(sid));
                transaction = null;
            }
        }

        if (transaction != null) {
            transaction.stop(transactionStatus);
        }
    }
}
