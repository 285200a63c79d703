// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso;

/**
 * A namespaced child element of a packet.
 */
public interface Extension extends StreamElement {
}
