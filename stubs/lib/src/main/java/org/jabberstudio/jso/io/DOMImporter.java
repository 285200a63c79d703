// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.io;

import org.jabberstudio.jso.StreamElement;

/**
 * Converts a DOM element (namespace-aware or not) into typed elements.
 */
public interface DOMImporter {
    StreamElement read(org.w3c.dom.Element el);
}
