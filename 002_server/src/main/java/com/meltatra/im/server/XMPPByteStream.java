package com.meltatra.im.server;

import com.sun.im.provider.ByteStream;
import com.sun.im.provider.ByteStreamFilter;

import java.util.Base64;
import java.util.Iterator;

import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamElement;

/**
 * The server's side of an in-band bytestream passing through while content filters are on: each
 * filter is told of the stream's open, of every data block and of its close. The stream is kept
 * on the sender's session, under the stream initiation request id and then under its sid.
 */
public class XMPPByteStream implements ByteStream {

    private StreamEndPoint _session;
    private String _sid;
    private String _name;
    private Packet _openPacket;
    private StreamElement _openElement;
    private Packet _closePacket;

    /**
     * A stream offered by stream initiation, registered on the initiator's session under the
     * request id, where the reply finds it.
     */
    public XMPPByteStream(StreamEndPoint session, String id) {
        _session = session;
        // Registered under the request id. _sid stays null until setSID is called, so getID and
        // getSID return null until then.
        session.addByteStream(id, this);
    }

    /**
     * A stream opened with an IBB open request, registered on the sender's session under its sid.
     */
    public XMPPByteStream(StreamEndPoint session, Packet open, StreamElement openElement) {
        _session = session;
        _openPacket = open;
        _openElement = openElement;
        // The sid is both the key under which the stream is registered and the value getID
        // returns.
        _sid = openElement.getAttributeValue("sid");
        session.addByteStream(_sid, this);
    }

    public String getID() {
        return _sid;
    }

    public String getSID() {
        return _sid;
    }

    public void setSID(String sid) {
        _sid = sid;
    }

    /**
     * The file name offered by stream initiation, or null.
     */
    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public StreamEndPoint getSession() {
        return _session;
    }

    public void setOpenPacket(Packet open) {
        _openPacket = open;
    }

    public void setOpenElement(StreamElement openElement) {
        _openElement = openElement;
    }

    public StreamElement getOpenElement() {
        return _openElement;
    }

    public Packet getClosePacket() {
        return _closePacket;
    }

    /**
     * The stream is open: tells each filter, with the sender and recipient.
     */
    public void process() {
        // Needs an open packet: a stream made with the id constructor must get setOpenPacket
        // first, or this throws. String.valueOf turns a missing from or to into "null".
        String from = String.valueOf(_openPacket.getFrom());
        String to = String.valueOf(_openPacket.getTo());
        for (Iterator i = ContentFilters.iterator(); i.hasNext();) {
            ((ByteStreamFilter) i.next()).openStream(from, to, this);
        }
    }

    /**
     * Hands the decoded bytes of one data element, with the message that carried it, to each
     * filter.
     */
    public void processData(Packet packet, StreamElement data, IBBHandler handler) {
        // The text is trimmed and decoded with the MIME decoder, which ignores line breaks and any
        // other characters outside the base64 alphabet.
        XMPPByteStreamBlock block = new XMPPByteStreamBlock(packet,
                Base64.getMimeDecoder().decode(data.normalizeTrimText()));
        for (Iterator i = ContentFilters.iterator(); i.hasNext();) {
            ((ByteStreamFilter) i.next()).processData(this, block);
        }
    }

    /**
     * The close request is kept (a filter may forward it after its own data), then each filter is
     * told.
     */
    public void close(Packet packet) {
        // Set before the filters run, so a filter's closeStream can read it through
        // getClosePacket.
        _closePacket = packet;
        for (Iterator i = ContentFilters.iterator(); i.hasNext();) {
            ((ByteStreamFilter) i.next()).closeStream(this);
        }
    }
}
