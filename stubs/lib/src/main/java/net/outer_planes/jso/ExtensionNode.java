// Stand-in for the XML stream object library the server was written against (no registry serves it).
package net.outer_planes.jso;

import org.jabberstudio.jso.Extension;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;

/**
 * A child element; the class of every nested element not of a typed kind.
 */
public class ExtensionNode extends ElementNode implements Extension {
    public ExtensionNode(StreamDataFactory sdf, NSI name) {
        super(sdf, name);
    }

    public ExtensionNode(StreamElement parent, ExtensionNode base) {
        super(parent, base);
    }
}
