package com.meltatra.im.server;

/**
 * A named statistics counter: the current value, which reset clears, and the accumulated
 * total of every increment since the start.
 */
public class Counter {

    public final String name;

    private long _current = 0;
    private long _accumulated = 0;

    public Counter(String name) {
        this.name = name;
    }

    public void increment() {
        increment(1);
    }

    public synchronized void increment(int val) {
        // Both values move by val. A negative val lowers both.
        _current += val;
        _accumulated += val;
    }

    public synchronized void decrement() {
        // Only the current value drops. The accumulated total counts increments alone.
        _current--;
    }

    public synchronized void reset() {
        // The accumulated total survives a reset.
        _current = 0;
    }

    public synchronized long getCurrent() {
        return _current;
    }

    public synchronized long getAccumulated() {
        return _accumulated;
    }
}
