// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.event;

import java.util.EventListener;

/**
 * Told of status changes of either direction.
 */
public interface StreamStatusListener extends EventListener {
    void statusChanged(StreamStatusEvent evt);
}
