// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;

/**
 * A buffering wrapper of a non-blocking channel. A read fills the input buffer with what the
 * channel has and hands out what fits; what is left is read next (the SelectWorker runs the
 * reader again while input is left). A write always takes everything: what the channel does not
 * take at once waits here until the SelectWorker finds the channel writable. Counts the bytes
 * read and written.
 */
public class BufferedByteChannel implements ByteChannel {

    private static final int SIZE = 16384;

    private final ByteChannel _channel;
    private final SelectWorker _selectWorker;
    private final ByteBuffer _in = ByteBuffer.allocate(SIZE);
    private final Object _outLock = new Object();
    private ByteBuffer _out = ByteBuffer.allocate(SIZE);
    private volatile SelectionKey _key;
    private boolean _eof = false;
    private long _consumed = 0;
    private int _readCount = 0;
    private int _writtenCount = 0;

    public BufferedByteChannel(ByteChannel channel, SelectWorker selectWorker) {
        _channel = channel;
        _selectWorker = selectWorker;
        _in.flip();
    }

    public synchronized int read(ByteBuffer dst) throws IOException {
        if (!_in.hasRemaining() && !_eof) {
            _in.clear();
            _eof = _channel.read(_in) < 0;
            _in.flip();
        }
        if (!_in.hasRemaining()) {
            return _eof ? -1 : 0;
        }
        int n = Math.min(_in.remaining(), dst.remaining());
        ByteBuffer part = _in.duplicate();
        part.limit(part.position() + n);
        dst.put(part);
        _in.position(_in.position() + n);
        _consumed += n;
        _readCount += n;
        return n;
    }

    public int write(ByteBuffer src) throws IOException {
        synchronized (_outLock) {
            int n = src.remaining();
            if (_out.position() == 0) {
                _channel.write(src);
            }
            if (src.hasRemaining()) {
                if (_out.remaining() < src.remaining()) {
                    ByteBuffer b = ByteBuffer.allocate(Math.max(2 * _out.capacity(), _out.position() + src.remaining()));
                    _out.flip();
                    _out = b.put(_out);
                }
                _out.put(src);
                if (_key != null) {
                    _selectWorker.wantWrite(_key);
                }
            }
            _writtenCount += n;
            return n;
        }
    }

    /** Writes what output waits; true when none is left. */
    boolean flush() throws IOException {
        synchronized (_outLock) {
            if (_out.position() > 0) {
                _out.flip();
                try {
                    _channel.write(_out);
                } finally {
                    _out.compact();
                }
            }
            return _out.position() == 0;
        }
    }

    void setKey(SelectionKey key) {
        synchronized (_outLock) {
            _key = key;
            if (_out.position() > 0) {
                _selectWorker.wantWrite(key);
            }
        }
    }

    synchronized boolean hasInput() {
        return _in.hasRemaining();
    }

    synchronized long getConsumed() {
        return _consumed;
    }

    public boolean isOpen() {
        return _channel.isOpen();
    }

    public void close() throws IOException {
        _channel.close();
    }

    public synchronized int getReadCount() {
        return _readCount;
    }

    public synchronized void resetReadCount() {
        _readCount = 0;
    }

    public int getWrittenCount() {
        synchronized (_outLock) {
            return _writtenCount;
        }
    }

    public void resetWrittenCount() {
        synchronized (_outLock) {
            _writtenCount = 0;
        }
    }
}
