/*
 * Wraps a library message part and offers its String content as bytes or a stream, encoding or
 * decoding with the given charset on each call; only the library part holds state. XMPPMessage
 * passes its library message here, so a message's own body is read and written through this class.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.Delegation;
import com.sun.im.service.MessagePart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Adapter over a library message part. Bytes are the content in the given character encoding
 * (UTF-8 when none is given).
 */
public class XMPPMessagePart implements MessagePart, Delegation {

    private org.netbeans.lib.collab.xmpp.XMPPMessagePart _part;

    public XMPPMessagePart(org.netbeans.lib.collab.xmpp.XMPPMessagePart part) {
        _part = part;
    }

    public Object getDelegatedObject() {
        return _part;
    }

    public String getContent() throws CollaborationException {
        return _part.getContent();
    }

    public String getContent(String type) throws CollaborationException {
        return _part.getContent(type);
    }

    public byte[] getBytes(String encoding) throws CollaborationException {
        String s = getContent();
        try {
            return (s == null) ? null : s.getBytes(encoding == null ? "UTF-8" : encoding);
        } catch (IOException e) {
            throw new CollaborationException(e.toString());
        }
    }

    public String getContentType() {
        return _part.getContentType();
    }

    public String getContentName() {
        return _part.getContentName();
    }

    /**
     * No content id or transfer encoding is kept, so this getter and getContentEncoding both
     * return null.
     */
    public String getContentID() {
        return null;
    }

    public String getContentEncoding() {
        return null;
    }

    /**
     * Counts the chars of the content, not bytes: "é" gives 1 here but 2 from getBytes(null).
     */
    public int getSize() {
        String s = _part.getContent();
        return (s == null) ? 0 : s.length();
    }

    public InputStream getInputStream() throws CollaborationException {
        // Encodes with UTF-8 through the null charset and yields null when there is no content.
        byte[] b = getBytes(null);
        return (b == null) ? null : new ByteArrayInputStream(b);
    }

    public void setContent(String content) throws CollaborationException {
        _part.setContent(content);
    }

    public void setContent(String content, String type) throws CollaborationException {
        _part.setContent(content, type);
    }

    public void setContent(byte[] content, String encoding) throws CollaborationException {
        try {
            // Calls the one-argument setter, so no content type is passed along with the decoded
            // text.
            _part.setContent(new String(content, encoding == null ? "UTF-8" : encoding));
        } catch (IOException e) {
            throw new CollaborationException(e.toString());
        }
    }

    public void setContent(InputStream content, String encoding) throws CollaborationException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            // Reads to the end of the stream in 4096-byte chunks; read() returning -1 stops the
            // loop. The stream is not closed here, so the caller still owns it.
            for (int n = content.read(b); n >= 0; n = content.read(b)) {
                out.write(b, 0, n);
            }
            setContent(out.toByteArray(), encoding);
        } catch (IOException e) {
            throw new CollaborationException(e.toString());
        }
    }

    public void setContentType(String type) throws CollaborationException {
        _part.setContentType(type);
    }

    public void setContentName(String name) throws CollaborationException {
        _part.setContentName(name);
    }

    public void clearContent() throws CollaborationException {
        _part.clearContent();
    }
}
