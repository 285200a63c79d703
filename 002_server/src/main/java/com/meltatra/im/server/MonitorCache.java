/*
 * Callbacks that record cache statistics: stores, invalidations, lookup hits and misses, and
 * clearing them.
 */
package com.meltatra.im.server;

/*
**
**  MonitorCache - Monitor Cache
**
**
*/
public interface MonitorCache {

    public void store (int count);
    public void invalidate (int count);
    public void lookup (boolean found);
    // Clear statistics
    public void clear();
}
