package com.meltatra.im.server;

import com.sun.im.provider.RealmException;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.netbeans.lib.collab.util.Worker;

/**
 * Chat and normal messages between users. In-band bytestream data goes to the IBB handler; any
 * other message is checked against the policy and the privacy lists of sender and recipient, then
 * delivered to a local user (stored or mailed when offline), a remote server's user or a
 * component, and archived once delivered.
 */
public class MessageHandler extends AbstractHandler {

    public static final NSI NAME = new NSI("message", null);
    public static final NSI NSI_GONE = new NSI("gone", "http://jabber.org/protocol/chatstates");

    /**
     * Null when monitoring is off. Messages then carry a null transaction, and every use below
     * checks for it.
     */
    static MonitorService messageService = null;
    static {
        MonitorInterface monitor = NMS.getMonitorInterface();
        if (monitor != null) {
            messageService = monitor.getService(MonitorElementName.MESSAGE_SERVICE);
        }
    }

    IBBHandler _ibb;

    public MessageHandler(IBBHandler ibb) {
        _ibb = ibb;
    }

    public void process(StreamEndPoint session, Packet packet) {
        if (!session.validate(packet))
            return;

        MonitorTransaction transaction = null;
        if (messageService != null) {
            transaction = messageService.createTransaction();
            transaction.start();
        }

        // In-band bytestream data is handed over before the recipient, policy and privacy checks,
        // so none of them apply to it here.
        if (packet.getExtension(IBBHandler.NAMESPACE) != null) {
            _ibb.processMessage(session, packet, transaction);
            return;
        }

        JID to = packet.getTo();
        BaseUser sender = session.getUser();
        BaseUser u = null;
        try {
            if (to != null)
                u = getUser(bareJID(to));
        } catch (RealmException re) {
            Log.printStackTrace(re);
        }
        // A missing to, an unknown user and a realm failure all end here alike, answered as
        // service-unavailable.
        if (u == null) {
            refuse(session, packet, "service-unavailable", "Unknown recipient " + to, transaction);
            return;
        }

        // a message without type is a normal message (an alert)
        boolean chat = Message.CHAT.equals(packet.getType());
        // Policy is checked only when the session has a sender. Alerts also need a local
        // recipient's permission to receive them; chats do not.
        if ((sender != null && !(chat ? IMPolicyManager.canChat(sender) : IMPolicyManager.canSendAlerts(sender)))
            || (!chat && u instanceof LocalUser && !IMPolicyManager.canReceiveAlerts(u))) {
            refuse(session, packet, "not-allowed", "Not allowed to send this message", transaction);
            return;
        }
        if (sender instanceof LocalUser && !allowed(packet, (LocalUser) sender, session, false)) {
            refuse(session, packet, "not-acceptable", "Blocked by the sender's privacy list", transaction);
            return;
        }
        if (u instanceof LocalUser) {
            // The recipient's list comes from the addressed resource's session, falling back to
            // the user's default session. With no session at all, allowed() lets the message
            // through.
            StreamEndPoint target = u.getSession(to.getResource());
            if (target == null)
                target = u.getSession();
            if (!allowed(packet, (LocalUser) u, target, true)) {
                refuse(session, packet, "service-unavailable", "Blocked by the recipient's privacy list", transaction);
                return;
            }
        }

        // delivery may turn the packet into an AMP response, so the archive gets a copy
        Packet archived = _archive.enabled() ? (Packet) packet.copy() : null;
        int status;
        // delivered and archived in one step, so that an answer is archived after the message it answers
        synchronized (archived != null ? _archive : packet) {
            status = deliver(session, packet, transaction, (Worker) null, u);
            // 1, 3 and 5 are direct deliveries; stored messages are archived when they are replayed
            if (archived != null && (status & 1) != 0)
                ArchiveProviders.archiveMessage(session, archived, null);
        }
        if (Log.dbgon())
            Log.debug("[Message] to=" + to + " status=" + status);
        // The bits above the lowest eight go to the AMP response; a status of 0x203 passes 2.
        sendAMPResponse(status >> 8, packet, session);
    }

    /**
     * Answers the sender with an error from the addressee, and with an AMP response when one of
     * the message's rules asks for it.
     */
    private void refuse(StreamEndPoint session, Packet packet, String condition, String text,
                        MonitorTransaction transaction) {
        Log.info("[Message] " + text + ": from=" + packet.getFrom() + " to=" + packet.getTo());
        session.sendError(packet, PacketError.CANCEL, condition, text, packet.getTo(), packet.getFrom(), null, null);
        abortDelivery(session, packet, new Exception(text), transaction);
    }

    /**
     * Evaluates the session's active privacy list, holding the user's roster as the evaluation
     * requires; an error while doing so blocks the message.
     */
    static boolean allowed(Packet packet, LocalUser u, StreamEndPoint s, boolean in) {
        // No session or no active list leaves nothing to evaluate, so the message passes.
        if (s == null || s.getActivePrivacyList() == null)
            return true;
        try {
            // A failed load returns before the try, so releaseRoster is paired only with a
            // successful getRoster.
            u.getRoster(s, false);
        } catch (Exception e) {
            Log.printStackTrace(e);
            return false;
        }
        try {
            return PrivacyHandler.evaluate(packet, u, s.getActivePrivacyList(), in);
        } finally {
            u.releaseRoster();
        }
    }
}
