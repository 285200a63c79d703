package com.meltatra.im.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.util.LinkedList;

import org.jabberstudio.jso.StreamException;

/**
 * The channel of one client carried by a multiplexor connection. What the multiplexor sends for
 * it is queued by addBuffer and read by its ClientSession on a worker thread; what the session
 * writes goes back to the multiplexor as DATA for this channel's id.
 */
class MultiplexChannel implements ByteChannel, SocketBound {
    int id;
    ClientSession session;

    private MultiplexSocketManager _manager;
    /**
     * Received buffers in arrival order, guarded by this. addBuffer and read run on different
     * threads.
     */
    private LinkedList _input = new LinkedList();
    private boolean _open = true;
    private int _readCount = 0;
    private int _writtenCount = 0;

    MultiplexChannel(MultiplexSocketManager manager, int id, InetAddress client, MonitorConnection mc)
        throws StreamException {
        _manager = manager;
        this.id = id;
        session = new ClientSession(manager, this, mc);
        // closing the session hands this back to the manager, which tells the multiplexor
        session.setSelectionKey(this);
    }

    /**
     * Queues data received for this client and has the session read it.
     */
    void addBuffer(byte[] b, int len) {
        synchronized (this) {
            _input.add(ByteBuffer.wrap(b, 0, len));
        }
        // Every buffer schedules the session once. A run scheduled for an earlier buffer may
        // already drain this one, and the later run then reads 0.
        _manager.addRunnable(session);
    }

    /**
     * The multiplexor closed this client (or the link is going down).
     */
    void onClose() {
        synchronized (this) {
            _open = false;
        }
        session.disconnected();
    }

    /**
     * Never blocks: 0 when nothing is queued, -1 once the channel is closed and drained.
     */
    public int read(ByteBuffer dst) throws IOException {
        int n = 0;
        synchronized (this) {
            // Copies across queued buffers until dst is full; a partly consumed buffer stays at
            // the head with its position advanced. With 10 and 6 bytes queued and 12 free in dst,
            // 12 are read and 4 of the second remain.
            while (dst.hasRemaining() && !_input.isEmpty()) {
                ByteBuffer b = (ByteBuffer) _input.getFirst();
                int k = Math.min(b.remaining(), dst.remaining());
                ByteBuffer part = b.duplicate();
                part.limit(part.position() + k);
                dst.put(part);
                b.position(b.position() + k);
                if (!b.hasRemaining())
                    _input.removeFirst();
                n += k;
            }
            // Returns -1 only when nothing was copied, so data queued before the close is still
            // read first.
            if (n == 0 && !_open)
                return -1;
            _readCount += n;
        }
        // Reported outside the lock, including 0; n is never negative here.
        _manager.bytesConsumed(n);
        return n;
    }

    public int write(ByteBuffer src) throws IOException {
        int len = src.remaining();
        // The manager takes an array, so the bytes are copied out. Counting follows send, so a
        // send that throws is not counted.
        byte[] b = new byte[len];
        src.get(b);
        _manager.send(id, b, 0, len);
        synchronized (this) {
            _writtenCount += len;
        }
        return len;
    }

    public synchronized boolean isOpen() {
        return _open;
    }

    public void close() throws IOException {
        synchronized (this) {
            // Marked closed before the manager is told, so reads return -1 once the queue is
            // empty.
            _open = false;
        }
        _manager.close(this);
    }

    /** The multiplexor's socket, shared by all its clients. */
    public Socket socket() {
        return _manager.socket();
    }

    synchronized int getReadCount() {
        return _readCount;
    }

    synchronized void resetReadCount() {
        _readCount = 0;
    }

    synchronized int getWrittenCount() {
        return _writtenCount;
    }

    synchronized void resetWrittenCount() {
        _writtenCount = 0;
    }
}
