package com.meltatra.im.server.tiger;

import com.meltatra.im.server.Log;
import com.meltatra.im.server.SocketBound;
import com.meltatra.im.server.util.SecureByteChannel;
import com.meltatra.im.server.util.SecureByteChannelListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLSession;

import org.netbeans.lib.collab.util.Worker;

/**
 * The channel of a connection that may switch to TLS (STARTTLS), on the JDK's SSLEngine. It is
 * plain until startServer or startClient; from then on the handshake runs as data is read, and
 * what is read and written afterwards is decrypted and encrypted. Reads never block. When the
 * handshake is done, the listener is told on a worker thread and asked to process what has
 * arrived meanwhile; until it has been told, reads give nothing and writes are held back.
 * SSLContextManager loads this class by name.
 */
public class SecureByteChannelImpl implements SecureByteChannel, SocketBound {
    /**
     * The source for handshake-only wraps. It has no bytes, so only the engine's own output is
     * written.
     */
    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

    private ByteChannel _channel;
    private SSLContext _context;
    private Worker _worker;
    private SSLEngine _engine;
    private SecureByteChannelListener _listener;
    private boolean _established = false;
    /**
     * Set on the worker thread in tell(). read and write check it under the same lock.
     */
    private boolean _told = false;
    /**
     * Set at the end of input or when the engine closes. read reports -1 only once no plain bytes
     * are left.
     */
    private boolean _eof = false;
    private ByteBuffer _netIn, _netOut, _appIn;
    /** What was written before the listener knew of the handshake's end. */
    private ByteArrayOutputStream _held = new ByteArrayOutputStream();

    public SecureByteChannelImpl(ByteChannel channel, SSLContext context, Worker worker) {
        _channel = channel;
        _context = context;
        _worker = worker;
    }

    /**
     * Writes unwrappedData (the answer to the client's STARTTLS request, if given) in plain, then
     * waits for the client's handshake.
     */
    public boolean startServer(ByteBuffer unwrappedData, SecureByteChannelListener listener) {
        try {
            // Written before the engine exists, so the answer goes out unencrypted and ahead of
            // every handshake byte.
            synchronized (this) {
                if (unwrappedData != null)
                    writeNet(unwrappedData);
            }
            begin(false, listener);
            return true;
        } catch (Exception e) {
            Log.printStackTrace("TLS server start failed", e);
            // The listener is told of the failure here, as well as through the false return.
            listener.securityHandshakeFailed();
            return false;
        }
    }

    public boolean startClient(SecureByteChannelListener listener) {
        try {
            begin(true, listener);
            return true;
        } catch (Exception e) {
            Log.printStackTrace("TLS client start failed", e);
            listener.securityHandshakeFailed();
            return false;
        }
    }

    private synchronized void begin(boolean client, SecureByteChannelListener listener) throws IOException {
        SSLEngine engine = _context.createSSLEngine();
        engine.setUseClientMode(client);
        SSLSession s = engine.getSession();
        // Sized from the session's maximums. pump enlarges them when a record does not fit.
        _netIn = ByteBuffer.allocate(s.getPacketBufferSize());
        _netOut = ByteBuffer.allocate(s.getPacketBufferSize());
        _appIn = ByteBuffer.allocate(s.getApplicationBufferSize());
        _listener = listener;
        _engine = engine;
        _engine.beginHandshake();
        // Pumped at once, so that a client's first handshake message goes out without waiting for
        // a read.
        pump();
    }

    public synchronized boolean usingTLS() {
        return _engine != null;
    }

    public Socket socket() {
        return (_channel instanceof SocketChannel) ? ((SocketChannel) _channel).socket() : null;
    }

    public boolean isOpen() {
        return _channel.isOpen();
    }

    public void close() throws IOException {
        _channel.close();
    }

    /**
     * @return the plain bytes available now: 0 when there are none, -1 at the end of input
     */
    public synchronized int read(ByteBuffer dst) throws IOException {
        // Before TLS starts, reads pass straight through to the connection.
        if (_engine == null)
            return _channel.read(dst);
        // A negative count only marks the end of input. Pumping still runs, so that what is
        // already buffered is decrypted.
        if (_channel.read(_netIn) < 0)
            _eof = true;
        pump();
        // Until the listener has been told that the handshake ended, decrypted bytes stay in
        // _appIn. 0 tells the caller to try again later.
        if (!_told)
            return _eof ? -1 : 0;
        // _appIn is kept in write mode: it is flipped to take bytes out and compacted back. For
        // example, 10 bytes decrypted and room for 4 in dst gives 4, and 6 stay for the next read.
        _appIn.flip();
        int n = Math.min(_appIn.remaining(), dst.remaining());
        ByteBuffer part = _appIn.duplicate();
        part.limit(part.position() + n);
        dst.put(part);
        _appIn.position(_appIn.position() + n);
        _appIn.compact();
        // -1 only once no plain bytes are left, so data decrypted before the end is still
        // delivered.
        return (n == 0 && _eof) ? -1 : n;
    }

    public synchronized int write(ByteBuffer src) throws IOException {
        if (_engine == null)
            return _channel.write(src);
        int n = src.remaining();
        // Held back as plain bytes, which tell() encrypts in order after the handshake. The full
        // count is returned, so the caller does not write them again.
        if (!_told) {
            byte[] b = new byte[n];
            src.get(b);
            _held.write(b, 0, n);
            return n;
        }
        while (src.hasRemaining()) {
            // A wrap may only grow _netOut and consume nothing. The loop then retries with the
            // larger buffer.
            if (!wrap(src))
                throw new IOException("TLS connection closed");
        }
        return n;
    }

    /**
     * Moves the engine on as far as the data at hand allows: handshake steps, then decrypting
     * what has arrived into _appIn.
     */
    private void pump() throws IOException {
        while (true) {
            SSLEngineResult.HandshakeStatus hs = _engine.getHandshakeStatus();
            if (hs == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                Runnable task;
                // Delegated tasks run on the calling thread, while it holds this channel's lock.
                while ((task = _engine.getDelegatedTask()) != null)
                    task.run();
                continue;
            }
            if (hs == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                // A false wrap means the engine has closed, so there is no more to do.
                if (wrap(EMPTY))
                    continue;
                return;
            }
            // _netIn is filled in write mode. It is flipped for unwrap and compacted in finally,
            // so it is back in write mode even when unwrap throws.
            _netIn.flip();
            SSLEngineResult r;
            try {
                r = _engine.unwrap(_netIn, _appIn);
            } finally {
                _netIn.compact();
            }
            // The engine reports FINISHED only on a result, never through getHandshakeStatus, so
            // it is checked here and in wrap.
            if (r.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.FINISHED)
                established();
            switch (r.getStatus()) {
            case BUFFER_OVERFLOW:
                // The record did not fit. _appIn grows by one application buffer, keeping its
                // content, and unwrap is retried.
                _appIn = enlarge(_appIn, _engine.getSession().getApplicationBufferSize());
                continue;
            case BUFFER_UNDERFLOW:
                // Only part of a record has arrived, so wait for more input. A full _netIn is
                // grown first, so that the rest of the record fits.
                if (!_netIn.hasRemaining())
                    _netIn = enlarge(_netIn, _engine.getSession().getPacketBufferSize());
                return;
            case CLOSED:
                _eof = true;
                return;
            default:
                // When nothing moved, more input is needed. Otherwise keep going, for example with
                // the next record already in _netIn.
                if (r.bytesConsumed() == 0 && r.bytesProduced() == 0)
                    return;
            }
        }
    }

    /**
     * Encrypts from src (handshake data when it is empty) and writes the result out.
     *
     * @return false when the engine is closed
     */
    private boolean wrap(ByteBuffer src) throws IOException {
        // _netOut is empty at each call, because writeNet writes all of it before returning.
        _netOut.clear();
        SSLEngineResult r = _engine.wrap(src, _netOut);
        if (r.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
            // The buffer is doubled. Nothing was consumed, so the caller's retry encrypts the same
            // bytes again.
            _netOut = ByteBuffer.allocate(_netOut.capacity() * 2);
            return true;
        }
        _netOut.flip();
        writeNet(_netOut);
        if (r.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.FINISHED)
            established();
        return r.getStatus() == SSLEngineResult.Status.OK;
    }

    /** Writes all of b to the connection, waiting while it is full. */
    private void writeNet(ByteBuffer b) throws IOException {
        while (b.hasRemaining()) {
            // A full connection accepts 0 bytes. The loop then waits 1 ms and retries, so a slow
            // peer makes this call, and the lock its caller holds, wait.
            if (_channel.write(b) == 0) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    throw new IOException("interrupted while writing");
                }
            }
        }
    }

    private void established() {
        // Both unwrap and wrap can report FINISHED. Only the first report schedules tell.
        if (_established)
            return;
        _established = true;
        // Runs on the worker thread, so the listener is never called from a read or write that
        // holds this channel's lock.
        _worker.addRunnable(new Runnable() {
            public void run() {
                tell();
            }
        });
    }

    /**
     * Lets the listener restart its stream, then releases what was held back and has the
     * listener read what arrived meanwhile.
     */
    private void tell() {
        // Called before _told is set and without the lock, so the listener can restart its stream
        // while reads still give nothing.
        _listener.securityHandshakeComplete();
        try {
            synchronized (this) {
                _told = true;
                if (_held.size() > 0) {
                    // Taken out and reset under the same lock that sets _told. Any write that
                    // follows is encrypted directly, so the order of bytes is kept.
                    ByteBuffer held = ByteBuffer.wrap(_held.toByteArray());
                    _held.reset();
                    while (held.hasRemaining() && wrap(held))
                        ;
                }
            }
        } catch (IOException e) {
            Log.printStackTrace(e);
        }
        // Called outside the lock, so the listener can read the data that arrived during the
        // handshake.
        _listener.process();
    }

    /** A larger buffer with the content of b, ready for more. */
    private static ByteBuffer enlarge(ByteBuffer b, int more) {
        // b must be in write mode. Its content up to its position is copied, and the new buffer is
        // left in write mode right after it.
        ByteBuffer n = ByteBuffer.allocate(b.capacity() + more);
        b.flip();
        n.put(b);
        return n;
    }
}
