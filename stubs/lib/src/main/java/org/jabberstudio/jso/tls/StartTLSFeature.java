// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.tls;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.StreamFeature;

/**
 * The starttls stream feature.
 */
public interface StartTLSFeature extends StreamFeature {
    NSI NAME = StartTLSPacket.NAME_STARTTLS;

    /** True with a required child. */
    boolean isRequired();
}
