// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.xmpp;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.bytestreams.ibb.packet.DataPacketExtension;
import org.jivesoftware.smackx.muc.packet.GroupChatInvitation;
import org.netbeans.lib.collab.CollaborationException;
import org.netbeans.lib.collab.Message;
import org.netbeans.lib.collab.MessageStatusListener;
import org.netbeans.lib.collab.NotificationService;
import org.netbeans.lib.collab.NotificationServiceListener;
import org.w3c.dom.Element;

/**
 * One-to-one messages: sending, with the statuses and replies of a sent message going to its
 * MessageStatusListener (a reply is a message in the sent message's thread, by default its id);
 * every other message that is not a room's, a news event, an invitation or in-band data goes to
 * the listener.
 * Messages that arrive before a listener is set wait for it.
 */
public class XMPPNotificationService implements NotificationService {

    private final XMPPSession _session;
    private NotificationServiceListener _listener;
    private final List _waiting = new ArrayList();
    private final Map _statusListeners = new Hashtable();

    XMPPNotificationService(XMPPSession session) {
        _session = session;
        session._conn.addSyncStanzaListener(this::process, StanzaTypeFilter.MESSAGE);
    }

    /**
     * Sets the listener and hands it the messages that waited.
     */
    public void initialize(NotificationServiceListener listener) throws CollaborationException {
        List l;
        synchronized (this) {
            _listener = listener;
            l = new ArrayList(_waiting);
            _waiting.clear();
        }
        for (Iterator i = l.iterator(); i.hasNext();) {
            listener.onMessage((Message) i.next());
        }
    }

    /**
     * Returns a new message without recipient.
     */
    public Message createMessage() throws CollaborationException {
        return createMessage(null);
    }

    public Message createMessage(String recipient) throws CollaborationException {
        return new XMPPMessage(_session, StringUtils.randomString(12),
                recipient == null ? null : Stanzas.qualify(recipient, _session._domain));
    }

    /**
     * Sends the message to each recipient.
     * @param listener hears the statuses and replies, or null
     */
    public void sendMessage(Message message, MessageStatusListener listener) throws CollaborationException {
        XMPPMessage m = (XMPPMessage) message;
        if (listener != null) {
            _statusListeners.put(m.getMessageId(), listener);
        }
        String[] to = m.getRecipients();
        for (int i = 0; i < to.length; i++) {
            Stanzas.send(_session._conn, m.stanza(to[i]));
        }
    }

    private void process(Stanza s) {
        org.jivesoftware.smack.packet.Message m = (org.jivesoftware.smack.packet.Message) s;
        if (m.getType() == org.jivesoftware.smack.packet.Message.Type.groupchat
                || m.getType() == org.jivesoftware.smack.packet.Message.Type.error
                || m.hasExtension("event", "http://jabber.org/protocol/pubsub#event")
                || m.hasExtension("x", "http://jabber.org/protocol/muc#user")
                || m.hasExtension(GroupChatInvitation.ELEMENT, GroupChatInvitation.NAMESPACE)
                || m.hasExtension(DataPacketExtension.ELEMENT, DataPacketExtension.NAMESPACE)
                || m.hasExtension("x", XMPPConference.MODERATION)) {
            return;
        }
        ExtensionElement status = m.getExtensionElement("status", XMPPMessage.NAMESPACE);
        if (status != null) {
            Element e = Stanzas.parse(status);
            MessageStatusListener l = (MessageStatusListener) _statusListeners.get(e.getAttribute("id"));
            if (l != null && !l.onReceipt(m.getFrom().asBareJid().toString(),
                    Integer.parseInt(e.getAttribute("value")))) {
                _statusListeners.remove(e.getAttribute("id"));
            }
            return;
        }
        XMPPMessage msg = XMPPMessage.read(_session, m, new XMPPMessage(_session, null, null));
        MessageStatusListener l = m.getThread() == null ? null
                : (MessageStatusListener) _statusListeners.remove(m.getThread());
        if (l != null) {
            l.onReply(msg);
            return;
        }
        NotificationServiceListener listener;
        synchronized (this) {
            listener = _listener;
            if (listener == null) {
                _waiting.add(msg);
            }
        }
        if (listener != null) {
            listener.onMessage(msg);
        }
    }
}
