/*
 * Adapts a network Message to the ReadOnlyMessage interface, with the message itself as its first
 * part and one further part per attachment. Content types of the form "net/..." are mapped to MIME
 * types. The subject header is read from and written to the Message; other headers live only in a
 * local map with lowercase keys. Adding the first attachment rewrites the message body into a
 * table holding the original content and a files map.
 */
package com.meltatra.im.net;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.MessagePart;
import com.sun.im.service.ReadOnlyMessage;
import com.sun.im.service.ReadOnlyMessagePart;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BaseMessageImpl extends MessagePartImpl implements ReadOnlyMessage {
    /**
     * Header values keyed by lowercased header name, so lookups ignore case.
     */
    HashMap _props = new HashMap();
    /**
     * Filled only by loadParts: this object first, then one part per attachment; addPart writes to
     * the message's attachment map and does not extend this list.
     */
    private ArrayList _parts = new ArrayList(1);

    public BaseMessageImpl(Message message) {
        super(message);
        _message = message;
        // The message is its own parent part; _message must be set before loadParts reads its
        // attachments.
        _parent = this;
        loadParts();
    }
    
    /**
     * Leaves _message unset and _parts empty, so the getters that read _message need it assigned
     * first.
     */
    public BaseMessageImpl() {}
    
    public String getOriginator() {
        return _message.getFrom().getUID();
    }
    
    public String getMessageId() {
        return _message.getMsgid();
    }
    
    public Date getExpirationDate() {
        return _message.getExpireDate();
    }
    
    public String getContentType() {
        return getContentType(_message);
    }
    
    /**
     * Expects a non-null content type; for example "net/chatex" gives "text/html", and any type
     * not listed is returned unchanged.
     */
    protected static String getContentType(Message message) {
        String contentType = message.getContentType();
        
        if(contentType.equals("net/text")) {
                return "text/plain";
        } else if(contentType.equals("net/html")) {
                return "text/html";
        } else if(contentType.equals("net/chat")) {
                return "text/html";
        } else if(contentType.equals("net/chatex")) {
                return "text/html";
        } else if(contentType.equals("net/invite")) {
                return "text/html";
        } else if(contentType.equals("net/url")) {
            return "text/x-iim-url";
        } else if(contentType.equals("net/urlex")) {
            return "text/x-iim-url";
        } else if(contentType.equals("net/htmlex")) {
            return "text/html";
        } else if(contentType.equals("net/poll")) {
            return "application/x-iim-poll";
        } else if(contentType.equals("net/pollreply")) {
            return "application/x-iim-poll-reply";
        }

        return contentType;
    }
    
    /**
     * For example setHeader("X-Foo", "1") followed by getHeader("x-foo") returns "1";
     * related-message-id is answered only for QueueMsg messages.
     */
    public String getHeader(String name) {
        if(name.equalsIgnoreCase("subject")) {
            return _message.getSubject();
        } else if((_message instanceof QueueMsg) && name.equalsIgnoreCase("related-message-id")) {
            return ((QueueMsg)_message).getCorrelationMsgId();
        } else {
            return (String)_props.get(name.toLowerCase());
        }
    }
    
    public void setHeader(String name, String value) {
        // The subject goes to the message and is also stored in the local map.
        if(name.equalsIgnoreCase("subject")) {
            _message.setSubject(value);
        }
        _props.put(name.toLowerCase(), value);
    }
    
    /**
     * Names are returned in the order the message lists its destinations.
     */
    public String[] getRecipients() throws CollaborationException {
        Destination[] to = _message.getTo();
        String[] ss = new String[to.length];
        for(int i = 0; i < to.length; i++) 
            ss[i] = to[i].getFQName();
        return ss;
    }
    
    private void loadParts() {
        _parts.add(this);
        Map attachments = _message.getAttachments();
        if(attachments != null) {
	        // Attachment parts follow the map's key iteration order.
	        for(Iterator i = attachments.keySet().iterator(); i.hasNext(); ) {
	            String name = (String)i.next();
	            byte[] bytes = (byte[])attachments.get(name);
	            _parts.add(new MessagePartImpl(this, _message, name, bytes));
	        }
        }
    }
    
    public MessagePart[] getParts() {
        MessagePart[] parts = new MessagePart[_parts.size()];
        int i = 0;
        for(Iterator iter = _parts.iterator(); iter.hasNext(); )
            parts[i++] = (MessagePart)iter.next();
        return parts;
    }
    
    public List getPartsAsList() {
        return _parts;
    }
    
    public ReadOnlyMessagePart[] getReadOnlyParts() {
        return (ReadOnlyMessagePart[])getParts();
    }
    
    /**
     * Adding this message to itself does nothing. The part must be a MessagePartImpl, and it is
     * stored under its content name, so a second part with the same name replaces the first.
     */
    public void addPart(MessagePart part) throws CollaborationException {
        String contentType = _message.getContentType();
        
        if (part != this) {
            Map attachments = _message.getAttachments();
            // On the first attachment, an extended body table is reused as is, while html, chat
            // and url messages are switched to their extended type with the old content under
            // BODY; for example a net/chat message becomes net/chatex with body {BODY, FILES}.
            // Other types cannot take parts.
            if (attachments == null) {
                Hashtable table;
                if (contentType.equals("net/htmlex") ||
                    contentType.equals("net/urlex") ||
                    contentType.equals("net/chatex")) {
                    table = (Hashtable)_message.getBody();
                } else if (contentType.equals("net/html")) {
                    _message.setContentType("net/htmlex");
                    table = new Hashtable(3);
                    table.put("BODY", _sContent);
                } else if (contentType.equals("net/chat")) {
                    _message.setContentType("net/chatex");
                    table = new Hashtable(3);
                    table.put("BODY", _sContent);
                } else if(contentType.equals("net/url")) {
                    _message.setContentType("net/urlex");
                    table = new Hashtable(3);
                    table.put("BODY", _sContent);
                } else {
                    throw new CollaborationException("Cannot add part to message of content-tupe "+contentType);
                }
                
                // Any FILES entry already in a reused table is replaced by this new, empty map.
                attachments = new Hashtable(3);
                table.put("FILES", attachments);
                _message.setBody(table);
            }
            attachments.put(part.getContentName(), ((MessagePartImpl)part).getBytes());
        }
    }
    
    /**
     * Only parts typed application/octet-stream are removed, matched by content name; other parts
     * are ignored.
     */
    public void removePart(MessagePart part) throws CollaborationException {
        String contentType = part.getContentType();
        if (contentType.equalsIgnoreCase("application/octet-stream")) {
            Map m = _message.getAttachments();
            if (m != null)
                m.remove(part.getContentName());
        }
    }	

	/**
	 * No processing rules are kept, so callers get null rather than an empty iterator.
	 */
	public Iterator processingRulesIterator() {
		 return null;
	}
}
