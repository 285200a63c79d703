package com.sun.im.service.util;

/**
 * A thread pool with a queue; the library's Worker.
 */
public class Worker extends org.netbeans.lib.collab.util.Worker {

    /**
     * threads sets the size of the pool.
     */
    public Worker(int threads) {
        super(threads);
    }
}
