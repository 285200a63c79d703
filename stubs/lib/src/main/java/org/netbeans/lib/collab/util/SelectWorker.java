// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.util;

import java.io.IOException;
import java.nio.channels.Channel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

/**
 * One selector thread (run) for many non-blocking channels. When a registered channel is
 * readable, its Runnable is handed to the Worker; reading is off for that channel until the
 * Runnable has returned, so it never runs twice at a time from here. It also writes out what a
 * BufferedByteChannel could not write at once.
 */
public class SelectWorker implements Runnable {

    /** Visits the Runnables of all registrations (see addTask). */
    public interface Task {

        void starting();

        /** Returns false to end the visit. */
        boolean process(Object attachment);

        void completed();
    }

    private final Worker _worker;
    private final Selector _selector;
    private volatile boolean _stopped = false;

    public SelectWorker(Worker worker) throws IOException {
        _worker = worker;
        _selector = Selector.open();
    }

    public Object register(SocketChannel channel, Runnable r) throws IOException {
        return register(channel, r, null);
    }

    /**
     * Registers a non-blocking channel; returns its key, which cancel takes. With a
     * BufferedByteChannel (a wrapper of this channel), its pending output is written here and
     * its buffered input makes the Runnable run again.
     */
    public Object register(SocketChannel channel, Runnable r, BufferedByteChannel bbc) throws IOException {
        Registration reg = new Registration(r, bbc);
        reg.key = channel.register(_selector, SelectionKey.OP_READ, reg);
        if (bbc != null) {
            bbc.setKey(reg.key);
        }
        _selector.wakeup();
        return reg.key;
    }

    /**
     * Ends a registration and closes the channel. Takes the key returned by register, or the
     * channel itself (registered or not).
     */
    public void cancel(Object o) {
        SelectionKey key = (o instanceof SelectionKey) ? (SelectionKey) o
                : (o instanceof SelectableChannel) ? ((SelectableChannel) o).keyFor(_selector) : null;
        Channel ch = (key != null) ? key.channel() : (Channel) o;
        if (key != null) {
            key.cancel();
            BufferedByteChannel bbc = ((Registration) key.attachment()).bbc;
            if (bbc != null) {
                try {
                    bbc.flush();
                } catch (IOException e) {
                    // closing anyway
                }
            }
        }
        try {
            if (ch != null) ch.close();
        } catch (IOException e) {
            // already gone
        }
    }

    /** The keys of the registrations. */
    public Set keys() {
        return _selector.keys();
    }

    /**
     * Hands task to the Worker, which calls starting(), then process(r) for the Runnable r of
     * every registration, then completed().
     */
    public void addTask(final Task task) {
        _worker.addRunnable(new Runnable() {
            public void run() {
                task.starting();
                for (Iterator i = _selector.keys().iterator(); i.hasNext(); ) {
                    SelectionKey key = (SelectionKey) i.next();
                    if (key.isValid() && !task.process(((Registration) key.attachment()).runnable)) {
                        break;
                    }
                }
                task.completed();
            }
        });
    }

    /** Ends the selector thread. The channels stay open. */
    public void close() {
        _stopped = true;
        _selector.wakeup();
    }

    public void run() {
        try {
            while (!_stopped) {
                _selector.select();
                for (Iterator i = _selector.selectedKeys().iterator(); i.hasNext(); ) {
                    SelectionKey key = (SelectionKey) i.next();
                    i.remove();
                    try {
                        ready(key);
                    } catch (java.nio.channels.CancelledKeyException e) {
                        // cancelled meanwhile
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                _selector.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
    }

    private void ready(SelectionKey key) {
        Registration reg = (Registration) key.attachment();
        int ops = key.readyOps();
        boolean run = false;
        if ((ops & SelectionKey.OP_WRITE) != 0) {
            try {
                if (reg.bbc.flush()) {
                    key.interestOpsAnd(~SelectionKey.OP_WRITE);
                }
            } catch (IOException e) {
                // the Runnable's next read or write meets the failure
                key.interestOpsAnd(~SelectionKey.OP_WRITE);
                run = true;
            }
        }
        if ((ops & SelectionKey.OP_READ) != 0 || run) {
            if ((key.interestOps() & SelectionKey.OP_READ) != 0) {
                key.interestOpsAnd(~SelectionKey.OP_READ);
                _worker.addRunnable(reg);
            }
        }
    }

    /** Called by a BufferedByteChannel that holds output it could not write yet. */
    void wantWrite(SelectionKey key) {
        try {
            key.interestOpsOr(SelectionKey.OP_WRITE);
            _selector.wakeup();
        } catch (java.nio.channels.CancelledKeyException e) {
            // closed meanwhile
        }
    }

    /** A registration: runs its Runnable on the Worker, then turns reading back on. */
    private class Registration implements Runnable {
        final Runnable runnable;
        final BufferedByteChannel bbc;
        SelectionKey key;

        Registration(Runnable r, BufferedByteChannel bbc) {
            this.runnable = r;
            this.bbc = bbc;
        }

        public void run() {
            long before = (bbc != null) ? bbc.getConsumed() : 0;
            try {
                runnable.run();
            } finally {
                if (key.isValid()) {
                    if (bbc != null && bbc.hasInput() && bbc.getConsumed() != before) {
                        // input left in the buffer: the socket will not say so
                        _worker.addRunnable(this);
                    } else {
                        try {
                            key.interestOpsOr(SelectionKey.OP_READ);
                            _selector.wakeup();
                        } catch (java.nio.channels.CancelledKeyException e) {
                            // closed meanwhile
                        }
                    }
                }
            }
        }
    }
}
