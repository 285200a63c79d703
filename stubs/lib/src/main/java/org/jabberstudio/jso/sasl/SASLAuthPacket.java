// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.sasl;

/**
 * The SASL auth element.
 */
public interface SASLAuthPacket extends SASLPacket {
    String getMechanismName();
}
