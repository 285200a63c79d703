// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso;

/**
 * The stream:features element.
 */
public interface StreamFeatureset extends Packet {
    NSI NAME = new NSI("features", "http://etherx.jabber.org/streams");

    /** First feature in that namespace, or null. */
    StreamFeature getFeature(String namespaceURI);
}
