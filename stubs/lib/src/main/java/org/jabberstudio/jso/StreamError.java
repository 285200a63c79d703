// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso;

/**
 * A stream:error element; its first child is the condition.
 */
public interface StreamError extends Packet {
    void setText(String text);
}
