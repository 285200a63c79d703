// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.io;

import org.jabberstudio.jso.StreamElement;

/**
 * Reads XML text into typed elements, in the namespace scope of a stream context.
 */
public interface XMLImporter {
    StreamElement read(String xml);
}
