// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.event;

import java.util.EventObject;

import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamContext;

/**
 * A status change of one direction (its context) of a stream.
 */
public class StreamStatusEvent extends EventObject {
    private final StreamContext ctx;
    private final Stream.Status prev;
    private final Stream.Status next;

    public StreamStatusEvent(Stream src, StreamContext ctx, Stream.Status prev, Stream.Status next) {
        super(src);
        this.ctx = ctx;
        this.prev = prev;
        this.next = next;
    }

    public Stream getStream() {
        return (Stream) getSource();
    }

    public StreamContext getContext() {
        return ctx;
    }

    public Stream.Status getPreviousStatus() {
        return prev;
    }

    public Stream.Status getNextStatus() {
        return next;
    }
}
