package com.meltatra.im.server.redirect;

import java.util.EventListener;

/**
 * Interface to receive host availability events
 */
public interface HostAvailabilityListener extends EventListener {
    /**
     * availability is true when the host was reached, false otherwise.
     */
    void hostAvailable(HostInfo host, boolean availability);                    
}
