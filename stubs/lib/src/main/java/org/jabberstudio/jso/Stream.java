// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso;

import net.outer_planes.jso.EnumValue;

import org.jabberstudio.jso.event.PacketListener;
import org.jabberstudio.jso.event.StreamFeaturesListener;
import org.jabberstudio.jso.event.StreamStatusListener;
import org.jabberstudio.jso.io.src.ChannelStreamSource;

/**
 * A bidirectional XML stream over a channel. process() reads what is available without blocking
 * and fires events on the calling thread; writes lock on the Stream object.
 */
public interface Stream {
    /** Status of one direction. */
    public static class Status extends EnumValue {
        private final boolean connected;
        private final boolean opened;

        public Status(String value, boolean connected, boolean opened) {
            super(value);
            this.connected = connected;
            this.opened = opened;
        }

        public boolean isConnected() {
            return connected;
        }

        public boolean isOpened() {
            return opened;
        }
    }

    Status DISCONNECTED = new Status("disconnected", false, false);
    Status CONNECTED = new Status("connected", true, false);
    Status OPENED = new Status("opened", true, true);
    Status CLOSED = new Status("closed", true, false);

    StreamDataFactory getDataFactory();

    String getDefaultNamespace();

    StreamContext getInboundContext();

    StreamContext getOutboundContext();

    Status getInboundStatus();

    Status getOutboundStatus();

    /** Attaches the source; both directions become CONNECTED. */
    void connect(ChannelStreamSource src) throws StreamException;

    /** Detaches the source; both directions become DISCONNECTED. */
    void disconnect() throws StreamException;

    /** Same as openOutbound(). */
    void open() throws StreamException;

    /** Writes the outbound header from the outbound context. */
    void openOutbound() throws StreamException;

    /** Same as closeOutbound(). */
    void close() throws StreamException;

    /** Writes the closing tag. */
    void closeOutbound() throws StreamException;

    /** Restarts both directions in place. */
    void drop() throws StreamException;

    /** Expects a new inbound header; reports statusSet, never DISCONNECTED. */
    void dropInbound(boolean b) throws StreamException;

    /** The outbound header must be written again; reports statusSet. */
    void dropOutbound(boolean b) throws StreamException;

    void process() throws StreamException;

    void send(Packet p) throws StreamException;

    void addPacketListener(PacketListener l);

    void removePacketListener(PacketListener l);

    void addStreamStatusListener(StreamStatusListener l);

    void removeStreamStatusListener(StreamStatusListener l);

    void addStreamFeaturesListener(StreamFeaturesListener l);

    void removeStreamFeaturesListener(StreamFeaturesListener l);
}
