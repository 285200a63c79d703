// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.util;

import java.util.LinkedList;

/**
 * A thread pool with a job queue. Threads are started as jobs arrive, up to the maximum; the
 * threads above the minimum end after a minute without work. The capacity only marks the queue
 * as full (isFull): jobs are never refused, except after stop.
 */
public class Worker {

    private static final long IDLE_TIMEOUT = 60000;
    private static int _count = 0;

    private final LinkedList _queue = new LinkedList();
    private final int _min;
    private final int _max;
    private final int _capacity;
    private int _threads = 0;
    private int _idle = 0;
    private boolean _stopped = false;

    /** A pool of exactly this many threads with an unbounded queue. */
    public Worker(int threads) {
        this(threads, threads, -1);
    }

    /** A pool of min to max threads; a capacity of 0 or less means no limit. */
    public Worker(int min, int max, int capacity) {
        _min = Math.max(min, 0);
        _max = Math.max(Math.max(max, _min), 1);
        _capacity = capacity;
    }

    /**
     * Queues a job and returns the number of queued jobs. After stop the job is dropped.
     */
    public synchronized int addRunnable(Runnable r) {
        if (!_stopped) {
            _queue.addLast(r);
            if (_idle < _queue.size() && _threads < _max) {
                startThread();
            }
            notify();
        }
        return _queue.size();
    }

    public synchronized boolean isFull() {
        return _capacity > 0 && _queue.size() >= _capacity;
    }

    /** The number of queued jobs not yet started. */
    public synchronized int backlog() {
        return _queue.size();
    }

    /** Takes no more jobs; the threads end once the queued jobs have run. */
    public synchronized void stop() {
        _stopped = true;
        if (_threads == 0 && !_queue.isEmpty()) {
            startThread();
        }
        notifyAll();
    }

    /** Runs last after the queued jobs, then stops. */
    public synchronized void stop(Runnable last) {
        addRunnable(last);
        stop();
    }

    private void startThread() {
        _threads++;
        Thread t = new Thread(new Runnable() {
            public void run() {
                work();
            }
        }, "Worker-" + (++_count));
        t.setDaemon(true);
        t.start();
    }

    private void work() {
        while (true) {
            Runnable r;
            synchronized (this) {
                long idleSince = System.currentTimeMillis();
                while (_queue.isEmpty()) {
                    boolean extra = _threads > _min;
                    if (_stopped || (extra && System.currentTimeMillis() - idleSince >= IDLE_TIMEOUT)) {
                        _threads--;
                        return;
                    }
                    _idle++;
                    try {
                        wait(extra ? IDLE_TIMEOUT : 0);
                    } catch (InterruptedException e) {
                        // checked again above
                    } finally {
                        _idle--;
                    }
                }
                r = (Runnable) _queue.removeFirst();
            }
            try {
                r.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
