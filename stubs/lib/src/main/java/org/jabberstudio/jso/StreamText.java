// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso;

/**
 * Character data child.
 */
public interface StreamText extends StreamNode {
    String getValue();
}
