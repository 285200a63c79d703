// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.event;

import java.util.EventListener;

/**
 * Told of stream:features received or sent.
 */
public interface StreamFeaturesListener extends EventListener {
    void featuresReported(StreamFeaturesEvent evt);
}
