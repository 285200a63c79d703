/*
 * Wraps a library XMPP message as this API's Message and, through read(), builds that library
 * message from a jso message element. The same library object is both the message held in _m and
 * the first part held by the superclass, so part calls and message calls change one object.
 * Header, recipient and expiration calls pass straight through. Reply and status calls turn
 * library exceptions into the objects ReflectUtil.getDelegatorObject returns. Parts cross the two
 * layers by unwrapping Delegation objects going in and looking up delegators coming out.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.Delegation;
import com.sun.im.service.Message;
import com.sun.im.service.MessagePart;
import com.sun.im.service.MessageProcessingRule;
import com.sun.im.service.ReadOnlyMessage;
import com.sun.im.service.ReadOnlyMessagePart;
import com.sun.im.service.ServiceUnavailableException;
import com.sun.im.service.util.ReflectUtil;

import java.util.Date;
import java.util.UUID;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;

/**
 * Adapter over a library message, which is its own first part. The server builds one from an XMPP
 * message stanza: id, sender and recipient (bare), the "subject" and "thread" headers; the first
 * part's content is the body (null when there is none), its "text/html" content the XHTML-IM body.
 * Processing rules are not offered.
 */
public class XMPPMessage extends XMPPMessagePart implements Message, ReadOnlyMessage {

    /**
     * Namespace that read() requires on the html element; an html element in any other namespace
     * is not looked at, and the message then gets no text/html content.
     */
    static final String XHTML_IM = "http://jabber.org/protocol/xhtml-im";

    /**
     * Same object the superclass wraps as the part, kept typed as a message for the message-level
     * calls.
     */
    private org.netbeans.lib.collab.xmpp.XMPPMessage _m;

    /**
     * The recipient is reduced with toBareJID() before read() sees it. A missing recipient stays
     * null, so no recipient is added; a missing sender is handled inside read().
     */
    public XMPPMessage(StreamDataFactory sdf, org.jabberstudio.jso.Message message) {
        // a stanza may come without id; the archive keys its records by the message id
        this(read(message, message.getID() != null ? message.getID() : UUID.randomUUID().toString(),
                message.getFrom(), message.getTo() == null ? null
                : message.getTo().toBareJID().toString()));
    }

    public XMPPMessage(org.netbeans.lib.collab.xmpp.XMPPMessage message) {
        super(message);
        _m = message;
    }

    /**
     * Reads the contents of a message element into a library message.
     */
    static org.netbeans.lib.collab.xmpp.XMPPMessage read(StreamElement m, String id, JID from, String recipient) {
        // A null sender gives a null originator; otherwise the originator is the toBareJID() form
        // of the sender.
        org.netbeans.lib.collab.xmpp.XMPPMessage msg = new org.netbeans.lib.collab.xmpp.XMPPMessage(id,
                (from == null) ? null : from.toBareJID().toString());
        if (recipient != null) {
            msg.addRecipient(recipient);
        }
        // A missing subject or thread element leaves that header unset instead of setting it to
        // null.
        header(msg, "subject", m.getFirstElement("subject"));
        header(msg, "thread", m.getFirstElement("thread"));
        StreamElement body = m.getFirstElement("body");
        // The plain content is set in every case, so a message without a body has null as its
        // text/plain content.
        msg.setContent((body == null) ? null : body.normalizeText(), "text/plain");
        StreamElement html = m.getFirstElement("html", XHTML_IM);
        StreamElement xbody = (html == null) ? null : html.getFirstElement("body");
        if (xbody != null) {
            String s = xbody.toString();
            // Takes what lies between the end of the first tag and the last closing tag, reading
            // the string form as markup. For <body xmlns='...'><p>hi</p></body>, start is just
            // after the first '>' and end is at '</body>', giving <p>hi</p>. For an empty element
            // written as <body/>, start equals the string length and end is -1, so end < start and
            // the content is the empty string.
            int start = s.indexOf('>') + 1;
            int end = s.lastIndexOf("</");
            msg.setContent((end < start) ? "" : s.substring(start, end), "text/html");
        }
        return msg;
    }

    private static void header(org.netbeans.lib.collab.xmpp.XMPPMessage msg, String name, StreamElement e) {
        if (e != null) {
            msg.setHeader(name, e.normalizeText());
        }
    }

    public Object getDelegatedObject() {
        return _m;
    }

    public String getMessageId() {
        return _m.getMessageId();
    }

    public String getOriginator() {
        return _m.getOriginator();
    }

    public void setOriginator(String originator) throws CollaborationException {
        _m.setOriginator(originator);
    }

    public String[] getRecipients() throws CollaborationException {
        return _m.getRecipients();
    }

    public void addRecipient(String recipient) throws CollaborationException {
        _m.addRecipient(recipient);
    }

    public void removeRecipient(String recipient) throws CollaborationException {
        _m.removeRecipient(recipient);
    }

    public String getHeader(String name) {
        return _m.getHeader(name);
    }

    public void setHeader(String name, String value) throws CollaborationException {
        _m.setHeader(name, value);
    }

    public Date getExpirationDate() {
        return _m.getExpirationDate();
    }

    public void setExpirationDate(Date date) throws CollaborationException {
        _m.setExpirationDate(date);
    }

    public ReadOnlyMessagePart[] getReadOnlyParts() throws CollaborationException {
        return getParts();
    }

    /**
     * Returns the parts, this message first.
     */
    public MessagePart[] getParts() {
        org.netbeans.lib.collab.xmpp.XMPPMessagePart[] p = _m.getParts();
        MessagePart[] parts = new MessagePart[p.length];
        for (int i = 0; i < p.length; i++) {
            // The entry that is the wrapped message itself maps back to this adapter, which keeps
            // the caller's object identity; any other part goes through
            // ReflectUtil.getDelegatorObject.
            parts[i] = (p[i] == _m) ? this : (MessagePart) ReflectUtil.getDelegatorObject(p[i]);
        }
        return parts;
    }

    public MessagePart newPart() throws CollaborationException {
        return (MessagePart) ReflectUtil.getDelegatorObject(_m.newPart());
    }

    public void addPart(MessagePart part) throws CollaborationException {
        // The part must implement Delegation and wrap a library MessagePart, otherwise the casts
        // throw ClassCastException; removePart has the same precondition.
        _m.addPart((org.netbeans.lib.collab.MessagePart) ((Delegation) part).getDelegatedObject());
    }

    public void removePart(MessagePart part) throws CollaborationException {
        _m.removePart((org.netbeans.lib.collab.MessagePart) ((Delegation) part).getDelegatedObject());
    }

    public void sendReply(Message reply) throws CollaborationException {
        try {
            _m.sendReply((org.netbeans.lib.collab.xmpp.XMPPMessage) ((Delegation) reply).getDelegatedObject());
        } catch (org.netbeans.lib.collab.CollaborationException e) {
            // Library failures leave as this API's CollaborationException, the object
            // ReflectUtil.getDelegatorObject gives for the caught exception; sendStatus below does
            // the same.
            throw (CollaborationException) ReflectUtil.getDelegatorObject(e);
        }
    }

    public void sendStatus(int status) throws CollaborationException {
        try {
            _m.sendStatus(status);
        } catch (org.netbeans.lib.collab.CollaborationException e) {
            throw (CollaborationException) ReflectUtil.getDelegatorObject(e);
        }
    }

    public MessageProcessingRule addProcessingRule(MessageProcessingRule.Condition condition,
            MessageProcessingRule.Action action) throws ServiceUnavailableException {
        // Both add overloads throw on every call, so no rule is ever stored and the two remove
        // methods below have nothing to find.
        throw new ServiceUnavailableException("message processing rules are not supported");
    }

    public MessageProcessingRule addProcessingRule(int index, MessageProcessingRule.Condition condition,
            MessageProcessingRule.Action action) throws ServiceUnavailableException {
        throw new ServiceUnavailableException("message processing rules are not supported");
    }

    public boolean removeProcessingRule(MessageProcessingRule rule) {
        return false;
    }

    public MessageProcessingRule removeProcessingRule(int index) {
        return null;
    }
}
