// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso;

/**
 * Pre-serialized XML, written verbatim.
 */
public interface SerializedNodes extends StreamNode {
}
