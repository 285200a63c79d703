// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso;

/**
 * Creates nodes; the class comes from the registry of qualified names unless a concrete class is
 * given.
 */
public interface StreamDataFactory {
    Packet createPacketNode(NSI name);

    Packet createPacketNode(NSI name, Class cls);

    StreamElement createElementNode(NSI name);

    StreamElement createElementNode(NSI name, Class cls);

    Extension createExtensionNode(NSI name);

    Extension createExtensionNode(NSI name, Class cls);

    PacketError createPacketError(PacketError.Type type, String condition);

    StreamError createStreamError(String condition);

    StreamText createText(String text);

    SerializedNodes createSerializedNodes(String xml);

    NSI createNSI(String localName, String namespaceURI);
}
