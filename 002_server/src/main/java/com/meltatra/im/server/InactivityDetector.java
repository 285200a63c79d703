package com.meltatra.im.server;

import org.netbeans.lib.collab.util.SelectWorker;

/**
 * Watches the sessions of one SelectWorker once a minute: a client that has not logged in within
 * the setup timeout is closed, and a session idle for longer than the inactivity timeout gets a
 * whitespace keep-alive, which also finds dead connections (see ServerSocketListener for the
 * settings). Does nothing when both are off.
 */
class InactivityDetector implements Runnable {
    private static final long PERIOD = 60 * 1000L;

    private SelectWorker _sw;

    InactivityDetector(SelectWorker sw) {
        _sw = sw;
    }

    public void run() {
        final long inactivityTimeout = ServerSocketListener.inactivityTimeout();
        final long setupTimeout = ServerSocketListener.setupTimeout();
        // Both timeouts are read once, before the loop. When both are off the thread ends at once,
        // so turning one on later only takes effect for a new detector.
        if (inactivityTimeout <= 0 && setupTimeout <= 0)
            return;
        while (true) {
            try {
                Thread.sleep(PERIOD);
            } catch (InterruptedException e) {
                return;
            }
            // One timestamp serves the whole pass, so every session is measured against the same
            // instant.
            final long now = System.currentTimeMillis();
            _sw.addTask(new SelectWorker.Task() {
                public void starting() {
                }

                public boolean process(Object o) {
                    if (o instanceof StreamEndPoint) {
                        StreamEndPoint ep = (StreamEndPoint) o;
                        long idle = now - ep.getLastActivity();
                        // The setup timeout applies only to client sessions that are not server
                        // links and not yet authenticated. Example: setupTimeout 120000 and idle
                        // 130000 closes the session. All other sessions fall through to the
                        // keep-alive check.
                        if (setupTimeout > 0 && idle > setupTimeout && ep instanceof ClientSession
                                && !ep.isAServer() && !ep.authenticated()) {
                            Log.info("Session[" + ep.getJID() + "] not logged in after " + idle + " ms: closing");
                            ep.close();
                        } else if (inactivityTimeout > 0 && idle > inactivityTimeout) {
                            // The keep-alive is sent on every pass while the session stays idle,
                            // not just once.
                            ep.tickle(now);
                        }
                    }
                    return true;
                }

                public void completed() {
                }
            });
        }
    }
}
