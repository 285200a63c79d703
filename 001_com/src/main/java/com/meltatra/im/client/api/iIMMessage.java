package com.meltatra.im.client.api;

import com.meltatra.im.net.BaseMessageImpl;
import com.meltatra.im.net.Destination;
import com.meltatra.im.net.MessagePartImpl;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.RoomMsg;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.InviteMessage;
import com.sun.im.service.Message;
import com.sun.im.service.MessagePart;
import com.sun.im.service.MessageProcessingRule;
import com.sun.im.service.ServiceUnavailableException;

import java.util.ArrayList;
import java.util.Date;

/**
 * API message over a net message: a new QueueMsg to users, a new RoomMsg to a room, or a message
 * received from the server. Recipients are users of the session's server unless they name a domain.
 */
public class iIMMessage extends BaseMessageImpl implements InviteMessage {

    iIMSession _session;

    public iIMMessage(iIMSession session, Destination to, Destination from) {
        // The net message is built before super, because the base class wraps it.
        super(newNetMessage(to, from));
        _session = session;
    }

    public iIMMessage(iIMSession session, Destination from) {
        // There is no recipient yet; null is not a Room, so this always makes a QueueMsg.
        this(session, null, from);
    }

    public iIMMessage(iIMSession session, com.meltatra.im.net.Message m) {
        super(m);
        _session = session;
    }

    private static com.meltatra.im.net.Message newNetMessage(Destination to, Destination from) {
        // A Room target makes a RoomMsg; any other target, or null, makes a QueueMsg.
        com.meltatra.im.net.Message m = (to instanceof Room) ? (com.meltatra.im.net.Message) new RoomMsg() : new QueueMsg();
        m.setFrom(from);
        if (to != null) {
            m.addTo(to);
        }
        return m;
    }

    public com.meltatra.im.net.Message getNetMessage() {
        return _message;
    }

    public void setOriginator(String originator) {
        _message.setFrom(_session.createQueue(originator));
    }

    public void addRecipient(String recipient) {
        _message.addTo(_session.createQueue(recipient));
    }

    public void removeRecipient(String recipient) {
        Destination[] to = _message.getTo();
        if (to == null) {
            return;
        }
        // Matches on the resolved queue's UID, so every destination with that UID is dropped; when
        // nothing matches, the recipients are set back unchanged.
        String uid = _session.createQueue(recipient).getUID();
        ArrayList kept = new ArrayList();
        for (int i = 0; i < to.length; i++) {
            if (!to[i].getUID().equals(uid)) {
                kept.add(to[i]);
            }
        }
        _message.setTo((Destination[]) kept.toArray(new Destination[kept.size()]));
    }

    public void setExpirationDate(Date date) {
        _message.setExpireDate(date);
    }

    /**
     * Returns an attachment part of this message, to be filled and given to addPart.
     */
    public MessagePart newPart() {
        return new MessagePartImpl(this, _message, "1", null);
    }

    /**
     * Sends reply to the originator of this message, as a reply (or, to a poll, a poll answer)
     * that names this message.
     */
    public void sendReply(Message reply) throws CollaborationException {
        // reply must be an iIMMessage over a QueueMsg, as createMessage gives; other types throw
        // ClassCastException.
        QueueMsg r = (QueueMsg) ((iIMMessage) reply).getNetMessage();
        // The correlation id ties the reply to this message.
        r.setCorrelationMsgId(getMessageId());
        r.setContentType(_message.getContentType().equals("net/poll") ? "net/pollreply" : "net/reply");
        // Replaces any recipients already on the reply with this message's sender.
        r.setTo(new Destination[] {_message.getFrom()});
        _session.connectionFactory.addMsg(r);
    }

    /**
     * The protocol carries one status back to the sender: 17, read.
     */
    public void sendStatus(int status) throws CollaborationException {
        // Any other status throws before anything reaches the server.
        if (status != 17) {
            throw new CollaborationException("Unsupported message status " + status);
        }
        _session.connectionFactory.markRead(_message);
    }

    public MessageProcessingRule addProcessingRule(MessageProcessingRule.Condition condition,
            MessageProcessingRule.Action action) throws ServiceUnavailableException {
        // Rules are refused outright, so the remove methods below always report that nothing was
        // removed.
        throw new ServiceUnavailableException("Message processing rules are not supported");
    }

    public MessageProcessingRule addProcessingRule(int index, MessageProcessingRule.Condition condition,
            MessageProcessingRule.Action action) throws ServiceUnavailableException {
        throw new ServiceUnavailableException("Message processing rules are not supported");
    }

    public boolean removeProcessingRule(MessageProcessingRule rule) {
        return false;
    }

    public MessageProcessingRule removeProcessingRule(int index) {
        return null;
    }
}
