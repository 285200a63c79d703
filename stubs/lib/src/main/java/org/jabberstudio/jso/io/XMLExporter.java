// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.io;

import org.jabberstudio.jso.StreamElement;

/**
 * Writes an element as it appears inside a stream with a given context.
 */
public interface XMLExporter {
    String write(StreamElement el);
}
