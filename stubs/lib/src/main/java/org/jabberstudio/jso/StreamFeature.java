// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso;

/**
 * A child of stream:features.
 */
public interface StreamFeature extends StreamElement {
}
