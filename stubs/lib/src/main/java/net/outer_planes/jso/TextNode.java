// Stand-in for the XML stream object library the server was written against (no registry serves it).
package net.outer_planes.jso;

import org.jabberstudio.jso.SerializedNodes;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamObject;
import org.jabberstudio.jso.StreamText;

/**
 * Character data.
 */
public class TextNode extends AbstractNode implements StreamText {
    final String value;

    public TextNode(String value) {
        this.value = value == null ? "" : value;
    }

    public String getValue() {
        return value;
    }

    public String getNamespaceURI() {
        return null;
    }

    public StreamObject copy(StreamElement parent) {
        AbstractNode n = shallowCopy();
        n.parent = parent;
        return n;
    }

    public String toString() {
        return Serializer.write(this, null);
    }

    /** XML text that is written verbatim. */
    public static class Serialized extends TextNode implements SerializedNodes {
        public Serialized(String xml) {
            super(xml);
        }
    }
}
