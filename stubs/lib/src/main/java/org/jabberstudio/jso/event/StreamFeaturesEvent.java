// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.event;

import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamFeatureset;

/**
 * A stream:features element received or sent.
 */
public class StreamFeaturesEvent extends PacketEvent {
    public StreamFeaturesEvent(Stream src, PacketEvent.Type t, StreamFeatureset p) {
        super(src, t, p);
    }

    public StreamFeatureset getFeatureset() {
        return (StreamFeatureset) getData();
    }
}
