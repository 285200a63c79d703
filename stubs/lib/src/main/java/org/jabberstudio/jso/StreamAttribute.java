// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso;

/**
 * An attribute value, as found in StreamElement.getAttributes().
 */
public interface StreamAttribute {
    String getValue();
}
