// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.xmpp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smackx.xhtmlim.packet.XHTMLExtension;
import org.jxmpp.util.XmppDateTime;
import org.netbeans.lib.collab.CollaborationException;
import org.netbeans.lib.collab.Message;
import org.netbeans.lib.collab.MessagePart;
import org.w3c.dom.Element;

/**
 * A message: id, originator, recipients, headers ("subject", "thread"), expiration date and parts.
 * The message is its own first part. On the wire the first part's text/plain content is the body
 * and its text/html content the XHTML-IM body; every other content goes in a
 * &lt;part xmlns="collab:message" index="i" type="..." name="..."&gt; element, the expiration date
 * in an AMP expire-at rule, and a status sent back for a message in
 * &lt;status xmlns="collab:message" id="..." value="..."/&gt;.
 */
public class XMPPMessage extends XMPPMessagePart implements Message {

    static final String NAMESPACE = "collab:message";
    static final String AMP = "http://jabber.org/protocol/amp";

    final XMPPSession _session;
    String _id;
    String _originator;
    final List _recipients = new ArrayList();
    final Map _headers = new HashMap();
    final List _parts = new ArrayList();
    Date _expiration;

    /**
     * A message read elsewhere (the server builds them from its own stanzas): its id and originator.
     */
    public XMPPMessage(String id, String originator) {
        this(null, id, null);
        _originator = originator;
    }

    XMPPMessage(XMPPSession session, String id, String recipient) {
        _session = session;
        _id = id;
        if (recipient != null) {
            _recipients.add(recipient);
        }
        _parts.add(this);
    }

    public String getMessageId() {
        return _id;
    }

    public String getOriginator() {
        return _originator;
    }

    public void setOriginator(String originator) {
        _originator = originator;
    }

    public String[] getRecipients() {
        return (String[]) _recipients.toArray(new String[_recipients.size()]);
    }

    public void addRecipient(String recipient) {
        _recipients.add(recipient);
    }

    public void removeRecipient(String recipient) {
        _recipients.remove(recipient);
    }

    public String getHeader(String name) {
        return (String) _headers.get(name);
    }

    public void setHeader(String name, String value) {
        _headers.put(name, value);
    }

    public Date getExpirationDate() {
        return _expiration;
    }

    public void setExpirationDate(Date date) {
        _expiration = date;
    }

    /**
     * Returns the parts, this message first.
     */
    public XMPPMessagePart[] getParts() {
        return (XMPPMessagePart[]) _parts.toArray(new XMPPMessagePart[_parts.size()]);
    }

    /**
     * Returns a new part; addPart adds it.
     */
    public MessagePart newPart() {
        return new XMPPMessagePart();
    }

    public void addPart(MessagePart part) {
        _parts.add(part);
    }

    public void removePart(MessagePart part) {
        _parts.remove(part);
    }

    /**
     * Sends reply to this message's originator in this message's thread.
     */
    public void sendReply(XMPPMessage reply) throws CollaborationException {
        reply._recipients.clear();
        reply._recipients.add(_originator);
        reply.setHeader("thread", getHeader("thread") != null ? getHeader("thread") : _id);
        _session.getNotificationService().sendMessage(reply, null);
    }

    /**
     * Tells the originator the status of this message.
     */
    public void sendStatus(int status) throws CollaborationException {
        org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message();
        m.setTo(Stanzas.jid(_originator));
        m.addExtension(StandardExtensionElement.builder("status", NAMESPACE).addAttribute("id", _id)
                .addAttribute("value", Integer.toString(status)).build());
        Stanzas.send(_session._conn, m);
    }

    /**
     * Writes the message as a stanza to one recipient.
     */
    org.jivesoftware.smack.packet.Message stanza(String to) throws CollaborationException {
        org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message();
        m.setStanzaId(_id);
        m.setTo(Stanzas.jid(to));
        if (getHeader("subject") != null) {
            m.setSubject(getHeader("subject"));
        }
        if (getHeader("thread") != null) {
            m.setThread(getHeader("thread"));
        }
        for (int i = 0; i < _parts.size(); i++) {
            XMPPMessagePart p = (XMPPMessagePart) _parts.get(i);
            for (Iterator c = p._contents.entrySet().iterator(); c.hasNext();) {
                Map.Entry e = (Map.Entry) c.next();
                String type = (String) e.getKey();
                String text = (String) e.getValue();
                if (i == 0 && type.equals("text/plain")) {
                    m.setBody(text);
                } else if (i == 0 && type.equals("text/html")) {
                    XHTMLExtension x = new XHTMLExtension();
                    x.addBody("<body xmlns='http://www.w3.org/1999/xhtml'>" + text + "</body>");
                    m.addExtension(x);
                } else {
                    StandardExtensionElement.Builder b = StandardExtensionElement.builder("part", NAMESPACE)
                            .addAttribute("index", Integer.toString(i)).addAttribute("type", type);
                    if (p._name != null) {
                        b.addAttribute("name", p._name);
                    }
                    m.addExtension(b.setText(text).build());
                }
            }
        }
        if (_expiration != null) {
            m.addExtension(StandardExtensionElement.builder("amp", AMP).addElement(
                    StandardExtensionElement.builder("rule", AMP).addAttribute("condition", "expire-at")
                    .addAttribute("action", "drop")
                    .addAttribute("value", XmppDateTime.formatXEP0082Date(_expiration)).build()).build());
        }
        return m;
    }

    /**
     * Reads a message stanza; the originator is the sender's bare address (the full one in a room).
     */
    static XMPPMessage read(XMPPSession session, org.jivesoftware.smack.packet.Message m, XMPPMessage msg) {
        if (m.getFrom() != null) {
            msg._originator = (m.getType() == org.jivesoftware.smack.packet.Message.Type.groupchat)
                    ? m.getFrom().toString() : m.getFrom().asBareJid().toString();
        }
        msg._id = m.getStanzaId();
        if (m.getTo() != null) {
            msg._recipients.add(m.getTo().asBareJid().toString());
        }
        if (m.getSubject() != null) {
            msg.setHeader("subject", m.getSubject());
        }
        if (m.getThread() != null) {
            msg.setHeader("thread", m.getThread());
        }
        if (m.getBody() != null) {
            msg.setContent(m.getBody(), "text/plain");
        }
        XHTMLExtension x = XHTMLExtension.from(m);
        if (x != null && x.getBodiesCount() > 0) {
            String s = x.getBodies().get(0).toString();
            int start = s.indexOf('>') + 1;
            int end = s.lastIndexOf("</");
            msg.setContent(end < start ? "" : s.substring(start, end), "text/html");
        }
        for (Iterator i = m.getExtensions().iterator(); i.hasNext();) {
            ExtensionElement e = (ExtensionElement) i.next();
            if (e.getElementName().equals("part") && NAMESPACE.equals(e.getNamespace())) {
                Element p = Stanzas.parse(e);
                int index = Integer.parseInt(p.getAttribute("index"));
                while (msg._parts.size() <= index) {
                    msg._parts.add(new XMPPMessagePart());
                }
                XMPPMessagePart part = (XMPPMessagePart) msg._parts.get(index);
                part.setContent(p.getTextContent(), p.getAttribute("type"));
                part._name = Stanzas.attr(p, "name");
            } else if (e.getElementName().equals("amp") && AMP.equals(e.getNamespace())) {
                for (Iterator r = Stanzas.children(Stanzas.parse(e), "rule").iterator(); r.hasNext();) {
                    Element rule = (Element) r.next();
                    if ("expire-at".equals(rule.getAttribute("condition"))) {
                        try {
                            msg._expiration = XmppDateTime.parseDate(rule.getAttribute("value"));
                        } catch (Exception x2) {
                            // an unreadable date leaves the message without expiration
                        }
                    }
                }
            }
        }
        return msg;
    }
}
