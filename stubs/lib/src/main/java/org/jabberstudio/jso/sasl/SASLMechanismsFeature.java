// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.sasl;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.StreamFeature;

/**
 * The mechanisms stream feature.
 */
public interface SASLMechanismsFeature extends StreamFeature {
    NSI NAME = new NSI("mechanisms", SASLPacket.NAMESPACE);

    void addMechanismName(String m);
}
