// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.sasl;

import org.jabberstudio.jso.NSI;

/**
 * The SASL failure element; the condition is its child.
 */
public interface SASLFailurePacket extends SASLPacket {
    NSI NAME = NAME_FAILURE;

    void setCondition(String c);
}
