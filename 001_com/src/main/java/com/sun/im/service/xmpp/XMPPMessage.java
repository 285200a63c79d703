package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.ReadOnlyMessage;
import com.sun.im.service.ReadOnlyMessagePart;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;

/**
 * A message read from an XMPP message stanza: id, sender and recipient (bare), the "subject" and
 * "thread" headers, and the body. The message is its own only part; its content is the body, and
 * its "text/html" content the XHTML-IM body, if any.
 */
public class XMPPMessage implements ReadOnlyMessage, ReadOnlyMessagePart {

    static final String XHTML_IM = "http://jabber.org/protocol/xhtml-im";

    String _id;
    String _originator;
    List _recipients = new ArrayList();
    Map _headers = new HashMap();
    String _body;
    String _html;

    public XMPPMessage(StreamDataFactory sdf, org.jabberstudio.jso.Message message) {
        read(message, message.getID(), message.getFrom(), message.getTo() == null ? null
                : message.getTo().toBareJID().toString());
    }

    XMPPMessage() {
    }

    /**
     * Takes the contents of a message element.
     */
    void read(StreamElement m, String id, JID from, String recipient) {
        _id = id;
        _originator = (from == null) ? null : from.toBareJID().toString();
        if (recipient != null) {
            _recipients.add(recipient);
        }
        header("subject", m.getFirstElement("subject"));
        header("thread", m.getFirstElement("thread"));
        StreamElement body = m.getFirstElement("body");
        _body = (body == null) ? null : body.normalizeText();
        StreamElement html = m.getFirstElement("html", XHTML_IM);
        StreamElement xbody = (html == null) ? null : html.getFirstElement("body");
        if (xbody != null) {
            String s = xbody.toString();
            int start = s.indexOf('>') + 1;
            int end = s.lastIndexOf("</");
            _html = (end < start) ? "" : s.substring(start, end);
        }
    }

    private void header(String name, StreamElement e) {
        if (e != null) {
            _headers.put(name, e.normalizeText());
        }
    }

    public String getMessageId() {
        return _id;
    }

    public String getOriginator() {
        return _originator;
    }

    public String[] getRecipients() throws CollaborationException {
        return (String[]) _recipients.toArray(new String[_recipients.size()]);
    }

    public String getHeader(String name) {
        return (String) _headers.get(name);
    }

    /**
     * A stanza carries no expiration date: null.
     */
    public Date getExpirationDate() {
        return null;
    }

    public ReadOnlyMessagePart[] getReadOnlyParts() throws CollaborationException {
        return new ReadOnlyMessagePart[] { this };
    }

    public String getContent() throws CollaborationException {
        return _body;
    }

    /**
     * Returns the XHTML-IM body for "text/html" (null when there is none), else the text body.
     */
    public String getContent(String type) throws CollaborationException {
        return "text/html".equalsIgnoreCase(type) ? _html : _body;
    }

    public byte[] getBytes(String encoding) throws CollaborationException {
        if (_body == null) {
            return null;
        }
        try {
            return _body.getBytes(encoding == null ? "UTF-8" : encoding);
        } catch (UnsupportedEncodingException e) {
            throw new CollaborationException(e.toString());
        }
    }

    public String getContentType() {
        return "text/plain";
    }

    public String getContentName() {
        return null;
    }

    public String getContentID() {
        return null;
    }

    public String getContentEncoding() {
        return null;
    }

    public int getSize() {
        return (_body == null) ? 0 : _body.length();
    }

    public InputStream getInputStream() throws CollaborationException {
        byte[] b = getBytes(null);
        return (b == null) ? null : new ByteArrayInputStream(b);
    }
}
