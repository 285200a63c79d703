package com.meltatra.im.server;

import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Stream;

/**
 * 
 * An extension to a stream dispatch to provide additional filtering based
 * on the context of the stream
 * 
 */
public interface StreamFilter {
    /**
     * Decides, for one packet and one stream, whether that stream passes.
     */
    boolean accept(Packet packet, Stream stream);
}
