// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.event;

import java.util.EventListener;

/**
 * Status listeners implementing this are told when a drop resets a status.
 */
public interface StreamStatusSetListener extends EventListener {
    void statusSet(StreamStatusEvent evt);
}
