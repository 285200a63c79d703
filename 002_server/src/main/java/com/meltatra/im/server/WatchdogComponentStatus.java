package com.meltatra.im.server;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * The recent history of one watched component: for each of the last cycles, the status its
 * probe gave and whether the watchdog restarted it.
 */
public class WatchdogComponentStatus {

    private int _maxCycles;

    // one {probe status, restarted (1) or not (0)} per cycle, oldest first
    private LinkedList _cycles = new LinkedList();

    WatchdogComponentStatus(int maxCycles) {
        _maxCycles = maxCycles;
    }

    /**
     * Records the probe status of a new cycle; the oldest cycle beyond the window is forgotten.
     */
    public void addProbeStatus(int status) {
        _cycles.addLast(new int[] { status, 0 });
        // At most _maxCycles entries are kept. With a window of 3, the fourth cycle pushes out the
        // first.
        if (_cycles.size() > _maxCycles) {
            _cycles.removeFirst();
        }
    }

    /**
     * True when the probe of the last cycle failed (a status above 0).
     */
    public boolean isFailure() {
        // An empty history is not a failure. Neither is -1, the status of a probe that could not
        // be made, since only values above 0 count.
        return !_cycles.isEmpty() && ((int[]) _cycles.getLast())[0] > 0;
    }

    /**
     * Notes that the component was restarted in the last cycle.
     */
    public void restarted() {
        // Before any cycle has been recorded there is nothing to mark, so the restart is not
        // counted.
        if (!_cycles.isEmpty()) {
            ((int[]) _cycles.getLast())[1] = 1;
        }
    }

    /**
     * The number of restarts within the window.
     */
    public int getRestartCount() {
        // Only restarts still inside the window count, because older cycles have been removed.
        int n = 0;
        for (Iterator i = _cycles.iterator(); i.hasNext();) {
            n += ((int[]) i.next())[1];
        }
        return n;
    }

    public int getNumberOfCycles() {
        return _cycles.size();
    }

    public void reset() {
        _cycles.clear();
    }
}
