/*
 * Runs a blocking accept loop on its own thread, creating one MultiplexSocketManager per accepted
 * multiplexor and keeping it in a list guarded by that list's lock. close stops the loop and
 * closes all managers; close(m) removes one; addNewPeer informs every manager still listed.
 */
package com.meltatra.im.server;

import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Accepts the connections of multiplexors on the multiplexor port (blocking) and gives each one a
 * MultiplexSocketManager, which reads that link on its own thread.
 */
class MultiplexSocketListener extends ServerSocketListener implements Runnable {
    private ServerSocketChannel _ssc;
    private List _managers = new LinkedList();

    MultiplexSocketListener(ServerSocketChannel bound, NetworkAccessPoint nap) {
        _ssc = bound;
        _nap = nap;
    }

    public void start() {
        new Thread(this, "MultiplexSocketListener:" + _nap.getPort()).start();
    }

    public void run() {
        Log.info("[MultiplexSocketListener] accepting multiplexors on " + _ssc.socket().getLocalSocketAddress());
        // Closing the channel from close makes a blocked accept throw, and the loop then ends on
        // the stop flag or the closed channel.
        while (!stop && _ssc.isOpen()) {
            try {
                SocketChannel sc = _ssc.accept();
                Log.info("[MultiplexSocketListener] multiplexor connected from " + sc.socket().getInetAddress());
                // The manager gets this listener so it can report back, for example through
                // close(m) when its link ends.
                MultiplexSocketManager m = new MultiplexSocketManager(sc, _nap, this);
                synchronized (_managers) {
                    _managers.add(m);
                }
            } catch (Exception e) {
                // Once stop is set, exceptions come from the shutdown itself and are not logged.
                if (!stop)
                    Log.printStackTrace(e);
            }
        }
        Log.info("[MultiplexSocketListener] stopped");
    }

    public void close() {
        stop = true;
        try {
            _ssc.close();
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
        // Managers are closed from a copy taken under the lock, so close(m) can remove entries
        // from the list without disturbing this loop.
        Object[] managers;
        synchronized (_managers) {
            managers = _managers.toArray();
        }
        for (int i = 0; i < managers.length; i++)
            ((MultiplexSocketManager) managers[i]).close();
    }

    /**
     * Forgets a manager whose multiplexor link has ended.
     */
    void close(MultiplexSocketManager m) {
        synchronized (_managers) {
            _managers.remove(m);
        }
    }

    public void closeChannel(Object key) {
        // Keys of other types are ignored; only multiplexed channels are closed here.
        if (key instanceof MultiplexChannel) {
            try {
                ((MultiplexChannel) key).close();
            } catch (Exception e) {
                Log.printStackTrace(e);
            }
        }
    }

    void addNewPeer(PeerServer ps) {
        // Unlike close, this iterates the live list under its lock, so no manager can be added or
        // removed mid-iteration.
        synchronized (_managers) {
            for (Iterator i = _managers.iterator(); i.hasNext();)
                ((MultiplexSocketManager) i.next()).addNewPeer(ps);
        }
    }
}
