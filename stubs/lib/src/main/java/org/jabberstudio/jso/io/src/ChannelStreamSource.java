// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.io.src;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectableChannel;

/**
 * The channel a stream reads from and writes to; usually non-blocking.
 */
public class ChannelStreamSource {
    private final ByteChannel channel;

    public ChannelStreamSource(ByteChannel ch) {
        channel = ch;
    }

    /** Reads what is available: -1 at end of input, 0 when nothing is there. */
    public int read(ByteBuffer bb) throws IOException {
        return channel.read(bb);
    }

    /** True when a read may block, so only one read is made per call of Stream.process(). */
    public boolean isBlocking() {
        return channel instanceof SelectableChannel && ((SelectableChannel) channel).isBlocking();
    }

    /** Writes what the channel takes now; returns the number of bytes written. */
    public int write(ByteBuffer bb) throws IOException {
        return channel.write(bb);
    }
}
